package checkoutmethod

import io.parking.core.data.wallet.WalletPurchaseData
import payment.PaymentItem

/** A wallet being bought, with the purchase's data (for Google Pay, its token). */
class WalletPurchaseItem(val purchaseData: WalletPurchaseData?) : PaymentItem() {
    override val type = "wallet_purchase"
    override val label get() = purchaseData?.title ?: ""

    fun purchaseData(): WalletPurchaseData? = purchaseData
}
