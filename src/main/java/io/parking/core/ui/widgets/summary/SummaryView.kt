package io.parking.core.ui.widgets.summary

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import io.parking.core.data.lineitem.LineItem
import java.util.Locale

/** A purchase's summary: its name, one row a line item and the total. */
class SummaryView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    init {
        orientation = VERTICAL
    }

    fun setSummary(name: String, items: List<LineItem>, total: Float) {
        removeAllViews()
        addView(TextView(context).apply { text = name })
        items.forEach { item -> addView(TextView(context).apply { text = "${item.name}: ${amount(item.amount)}" }) }
        addView(TextView(context).apply { text = amount(total) })
    }

    private fun amount(value: Float) = String.format(Locale.getDefault(), "%.2f", value)
}
