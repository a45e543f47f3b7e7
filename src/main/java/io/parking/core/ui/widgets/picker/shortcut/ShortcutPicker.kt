package io.parking.core.ui.widgets.picker.shortcut

import android.content.Context
import android.util.AttributeSet
import io.parking.core.data.rate.Rate
import picker.SelectionPicker

/** The rate's shortcuts as pills; the pill of the duration chosen elsewhere shows as selected. */
class ShortcutPicker @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : SelectionPicker<Rate.Shortcut>(context, attrs) {

    override fun labelOf(item: Rate.Shortcut): String = item.label ?: item.name.orEmpty()

    /** The pills look the same in commercial zones. */
    fun setItems(shortcuts: List<Rate.Shortcut>?, isCommercial: Boolean) {
        setPickerItems(shortcuts.orEmpty())
    }

    /** Marks the shortcut of [minutes] as selected, or none. */
    fun setDuration(minutes: Long) {
        markSelected(items().indexOfFirst { it.duration == minutes }.takeIf { it >= 0 })
    }
}
