/*
 * An indeterminate horizontal progress bar that callers show and hide.
 */
package io.parking.core.ui.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ProgressBar

/** A thin indeterminate bar shown while a screen's data loads. */
class LoaderBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.progressBarStyleHorizontal
) : ProgressBar(context, attrs, defStyleAttr) {

    init {
        isIndeterminate = true
    }

    fun showLoader() {
        visibility = View.VISIBLE
    }

    fun hideLoader() {
        // Uses INVISIBLE, not GONE, so the bar keeps its space and the layout does not shift.
        visibility = View.INVISIBLE
    }
}
