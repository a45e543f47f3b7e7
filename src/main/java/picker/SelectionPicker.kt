package picker

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.passportparking.mobile.parkomaha.R

/**
 * A row of pills, one for each item, of which one at most is selected. Tapping a pill selects it
 * and tells the listener.
 */
abstract class SelectionPicker<T> @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    interface Listener<T> {
        fun onItemSelected(item: T)
        fun onSelectionCleared()
    }

    private var items: List<T> = emptyList()
    private var listener: Listener<T>? = null

    /** The position of the selected pill, or null. */
    protected var selectedPosition: Int? = null
        private set

    init {
        orientation = HORIZONTAL
    }

    /** The text on the item's pill. */
    protected abstract fun labelOf(item: T): String

    fun setListener(listener: Listener<T>) {
        this.listener = listener
    }

    /** Shows a pill for each item, none selected. */
    protected fun setPickerItems(items: List<T>) {
        this.items = items
        selectedPosition = null
        removeAllViews()
        val inflater = LayoutInflater.from(context)
        items.forEachIndexed { position, item ->
            val pill = inflater.inflate(R.layout.widget_selection_pill, this, false) as TextView
            pill.text = labelOf(item)
            pill.setOnClickListener { selectItem(position) }
            addView(pill)
        }
    }

    protected fun items(): List<T> = items

    fun selectItem(position: Int) {
        val item = items.getOrNull(position) ?: return
        markSelected(position)
        listener?.onItemSelected(item)
    }

    fun clearSelection() {
        markSelected(null)
        listener?.onSelectionCleared()
    }

    /** Shows the pill at [position] as selected (none when null) without telling the listener. */
    protected fun markSelected(position: Int?) {
        selectedPosition = position
        for (i in 0 until childCount) getChildAt(i).isSelected = i == position
    }
}
