package checkoutmethod

import io.parking.core.data.payments.PaymentData
import io.parking.core.data.wallet.WalletPurchaseData
import payment.PaymentItem

/** A wallet being bought, with the purchase's data (for Google Pay, its token). */
class WalletPurchaseItem(val purchaseData: WalletPurchaseData?) : PaymentItem() {
    override val type = "wallet_purchase"
    override val label get() = purchaseData?.title ?: ""
    override val paymentData get() = PaymentData(cardId = purchaseData?.cardId, walletItem = purchaseData)

    fun purchaseData(): WalletPurchaseData? = purchaseData
}
