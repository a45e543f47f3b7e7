package ratepicker

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.passportparking.mobile.parkomaha.R
import format.CurrencyFormatter

/** How much the picker logs about its steps. */
enum class LogLevel { NONE, VERBOSE }

/** [minutes] of parking for [fee]. */
data class IncrementAndFee(val minutes: Long, val fee: Float)

/** A ready-made choice of the rate: park for [duration] minutes. */
sealed class RateOption {
    data class Shortcut(val name: String?, val duration: Long, val fee: Float) : RateOption()
}

/** The increments the picker steps through, in order, and the one selected (the first when null). */
class RateState(val rates: List<IncrementAndFee>, val selected: IncrementAndFee?)

/**
 * Steps through the durations of a rate: minus and plus move one increment down or up, the
 * listener hears each change, and hears when the first or last increment would be passed.
 */
class RatePicker @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    interface Listener {
        fun onShortcut(shortcut: RateOption.Shortcut)
        fun onIncrementChanged(increment: IncrementAndFee)
        fun onMinReached(increment: IncrementAndFee)
        fun onMaxReached(increment: IncrementAndFee)
        fun onReset()
    }

    private var listener: Listener? = null
    private var logLevel = LogLevel.NONE
    private var increments: List<IncrementAndFee> = emptyList()
    private var position = 0
    private val durationText = TextView(context).apply { id = R.id.ratePickerDuration; gravity = Gravity.CENTER }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        addView(Button(context).apply { id = R.id.ratePickerMinus; text = "−"; setOnClickListener { decrement() } })
        addView(durationText, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(Button(context).apply { id = R.id.ratePickerPlus; text = "+"; setOnClickListener { increment() } })
    }

    fun setLogLevel(level: LogLevel) {
        logLevel = level
    }

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    /** Shows the rate's increments with the state's selection (else the first) and tells the listener. */
    fun setRateState(state: RateState) {
        increments = state.rates
        position = state.selected?.let { increments.indexOf(it) }?.takeIf { it >= 0 } ?: 0
        listener?.onReset()
        select(position)
    }

    /** Selects the longest increment that fits in the shortcut's duration. */
    fun selectShortcut(shortcut: RateOption.Shortcut) {
        listener?.onShortcut(shortcut)
        val index = increments.indexOfLast { it.minutes <= shortcut.duration }
        if (index >= 0) select(index)
    }

    /** The increment shown. */
    fun selected(): IncrementAndFee? = increments.getOrNull(position)

    fun increment() {
        if (increments.isEmpty()) return
        if (position == increments.lastIndex) listener?.onMaxReached(increments[position]) else select(position + 1)
    }

    fun decrement() {
        if (increments.isEmpty()) return
        if (position == 0) listener?.onMinReached(increments[position]) else select(position - 1)
    }

    private fun select(index: Int) {
        val selected = increments.getOrNull(index) ?: return
        position = index
        durationText.text = CurrencyFormatter.formatDuration(selected.minutes, context, false)
        if (logLevel == LogLevel.VERBOSE) Log.v("RatePicker", "increment $selected")
        listener?.onIncrementChanged(selected)
    }
}
