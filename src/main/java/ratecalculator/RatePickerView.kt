package ratecalculator

import android.content.Context
import android.util.Log
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.passportparking.mobile.parkomaha.R
import format.CurrencyFormatter

/** How much the picker logs about its steps. */
enum class LogLevel { NONE, VERBOSE }

/** A rate as the picker steps through it: its increments in order and its shortcuts. */
class PickerRate(val increments: List<Increment>, val shortcuts: List<Shortcut>) {
    /** A ready-made choice: park for [duration] minutes. */
    data class Shortcut(val name: String?, val duration: Long, val fee: Float)
}

/** [minutes] of parking for [fee]; [amount] is the step's own length, [isAvailable] whether it can be picked. */
data class Increment(
    val amount: Long,
    val minutes: Long,
    val fee: Float,
    val shortcuts: List<PickerRate.Shortcut>,
    val isAvailable: Boolean
)

/** The rate shown and the increment selected (the first when null). */
class RateState(val rate: PickerRate, val selected: Increment?)

/**
 * Steps through the increments of a rate: minus and plus move one increment down or up, the
 * listener hears each change, and hears when the first or last available increment would be passed.
 */
class RatePickerView(context: Context) : LinearLayout(context) {

    interface Listener {
        fun onMinReached(increment: Increment)
        fun onMaxReached(increment: Increment)
        fun onIncrementChanged(increment: Increment)
        fun onShortcutSelected(shortcut: PickerRate.Shortcut)
        fun onReady()
        fun onInteraction() {}
    }

    var increments: List<Increment> = emptyList()
        private set
    private var listener: Listener? = null
    private var logLevel = LogLevel.NONE
    private var position = 0
    private val durationText = TextView(context).apply { id = R.id.ratePickerDuration; gravity = Gravity.CENTER }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        alpha = 0f
        addView(Button(context).apply { id = R.id.ratePickerMinus; text = "−"; setOnClickListener { step(-1) } })
        addView(durationText, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(Button(context).apply { id = R.id.ratePickerPlus; text = "+"; setOnClickListener { step(1) } })
    }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    fun setLogLevel(level: LogLevel) {
        logLevel = level
    }

    /** Shows the rate's increments with the state's selection (else the first); the picker is then ready. */
    fun setRateState(state: RateState) {
        increments = state.rate.increments
        position = state.selected?.let { increments.indexOf(it) }?.takeIf { it >= 0 } ?: 0
        show(position)
        listener?.onReady()
    }

    fun animateIn() {
        animate().alpha(1f).start()
    }

    fun selectIncrementAt(index: Int) {
        if (index in increments.indices) select(index)
    }

    /** Selects the longest increment that fits in the shortcut's duration. */
    fun selectShortcut(shortcut: PickerRate.Shortcut) {
        listener?.onShortcutSelected(shortcut)
        val index = increments.indexOfLast { it.minutes <= shortcut.duration }
        if (index >= 0) show(index)
    }

    /** Selects the increment of [minutes], if there is one. */
    fun selectDuration(minutes: Long) {
        val index = increments.indexOfFirst { it.minutes == minutes }
        if (index >= 0) select(index)
    }

    /** Goes back to the first increment; [notify] tells the listener. */
    fun resetSelection(notify: Boolean) {
        if (increments.isEmpty()) return
        if (notify) select(0) else show(0)
    }

    private fun step(by: Int) {
        if (increments.isEmpty()) return
        listener?.onInteraction()
        val next = position + by
        when {
            next < 0 -> listener?.onMinReached(increments[position])
            next > increments.lastIndex || !increments[next].isAvailable -> listener?.onMaxReached(increments[position])
            else -> select(next)
        }
    }

    private fun select(index: Int) {
        show(index)
        listener?.onIncrementChanged(increments[index])
    }

    private fun show(index: Int) {
        val selected = increments.getOrNull(index) ?: return
        position = index
        durationText.text = CurrencyFormatter.formatDuration(selected.minutes, context, false)
        if (logLevel == LogLevel.VERBOSE) Log.v("RatePickerView", "increment $selected")
    }
}
