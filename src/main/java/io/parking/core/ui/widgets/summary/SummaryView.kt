package io.parking.core.ui.widgets.summary

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import io.parking.core.data.lineitem.LineItem
import io.parking.core.ui.widgets.fees.FeeView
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
        items.forEach { item -> addView(TextView(context).apply { text = "${label(item.name)}: ${amount(item.amount)}" }) }
        addView(TextView(context).apply { text = amount(total) })
    }

    /** A line named after a [FeeView.Type] shows that type's label. */
    private fun label(name: String) = FeeView.Type.values().firstOrNull { it.name == name }?.let { context.getString(it.label) } ?: name

    private fun amount(value: Float) = String.format(Locale.getDefault(), "%.2f", value)
}
