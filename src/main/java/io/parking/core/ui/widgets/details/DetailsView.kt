/*
 * Builds a payment summary from a list of items. setDetailItems clears feesContainer and, through
 * addRow, adds one inflated row per item in list order. Titles and totals are bold, a title row
 * has no amount, and amounts are formatted with their currency.
 */
package io.parking.core.ui.widgets.details

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.passportparking.mobile.parkomaha.R
import format.CurrencyFormatter

/**
 * A payment summary: a title row, fee rows (label and amount) and a total row, in
 * [feesContainer].
 */
class DetailsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    enum class DetailType { FEE, TITLE, TOTAL }

    data class DetailValue(val amount: Float, val currency: String)

    /**
     * [value] is the title text for [DetailType.TITLE], a label with its [DetailValue] for
     * [DetailType.FEE], and the [DetailValue] for [DetailType.TOTAL].
     */
    data class DetailItem(val type: DetailType, val value: Any)

    /**
     * Public so callers can reach the rows directly.
     */
    val feesContainer: LinearLayout = LinearLayout(context).apply { orientation = VERTICAL }

    init {
        orientation = VERTICAL
        addView(feesContainer, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    fun setDetailItems(items: List<DetailItem>) {
        // Each call replaces the previous rows rather than adding to them, so an empty list leaves
        // no rows.
        feesContainer.removeAllViews()
        items.forEach { item ->
            when (item.type) {
                DetailType.TITLE -> addRow(item.value.toString(), null, true)
                DetailType.FEE -> {
                    // A FEE value must be a Pair whose second part is a DetailValue, or the casts
                    // throw ClassCastException. The label goes through toString, so a label of any
                    // type shows.
                    val (label, value) = item.value as Pair<*, *>
                    addRow(label.toString(), value as DetailValue, false)
                }
                // The total's label comes from a string resource, not from the item.
                DetailType.TOTAL -> addRow(resources.getString(R.string.details_total), item.value as DetailValue, true)
            }
        }
    }

    private fun addRow(label: String, value: DetailValue?, bold: Boolean) {
        // Inflated against feesContainer with attachToRoot false so the row gets that parent's
        // layout params. The row is then added at the end.
        val row = LayoutInflater.from(context).inflate(R.layout.widget_details_row, feesContainer, false)
        val labelView = row.findViewById<TextView>(R.id.detailLabel)
        val amountView = row.findViewById<TextView>(R.id.detailAmount)
        labelView.text = label
        if (value != null) {
            amountView.text = CurrencyFormatter.format(value.amount, value.currency, context)
        } else {
            amountView.visibility = View.GONE
        }
        if (bold) {
            // Keeps the row's current typeface and only adds bold.
            labelView.setTypeface(labelView.typeface, Typeface.BOLD)
            amountView.setTypeface(amountView.typeface, Typeface.BOLD)
        }
        feesContainer.addView(row)
    }
}
