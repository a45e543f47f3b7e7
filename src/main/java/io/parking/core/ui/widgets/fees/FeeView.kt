package io.parking.core.ui.widgets.fees

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

/** The fee lines of a quote. */
class FeeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /** Line names of the wallet's own lines, given as the line item's name. */
    enum class Type { WALLET_FUNDS, WALLET_BALANCE }

    init {
        orientation = VERTICAL
    }
}
