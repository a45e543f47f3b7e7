package io.parking.core.ui.widgets.fees

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import com.passportparking.mobile.parkomaha.R
import format.CurrencyFormatter
import io.parking.core.data.lineitem.LineItem

/** The fee lines of a quote. */
class FeeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /** Line names of the wallet's own lines, given as the line item's name; a line of one shows its [label]. */
    enum class Type(@StringRes val label: Int) { WALLET_FUNDS(R.string.wallet_funds), WALLET_BALANCE(R.string.wallet_balance) }

    init {
        orientation = VERTICAL
    }

    /** One row a line item, its amount in [currency]; [type] marks wallet lines. */
    fun setFees(currency: String, items: List<LineItem>, type: Type?) {
        removeAllViews()
        items.forEach { item ->
            val row = LayoutInflater.from(context).inflate(R.layout.widget_details_row, this, false)
            row.findViewById<TextView>(R.id.detailLabel)?.text = item.name
            row.findViewById<TextView>(R.id.detailAmount)?.text = CurrencyFormatter.formatCurrency(item.amount, currency, context)
            addView(row)
        }
    }
}
