package io.parking.core.data.wallet

/**
 * A wallet being bought: the [cardId] and [cardType] ("googlepay", "paypal", a card brand) it is
 * paid with, the offer ([purchaseId]), its [balance] in [currency] and the [fee].
 */
data class WalletPurchaseData(
    val cardId: Long?,
    val cardType: String?,
    val purchaseId: Long,
    val title: String?,
    val currency: String,
    val balance: Float,
    val fee: Float,
    val description: String?,
    val creditCount: Int?,
    val gPayToken: String?
)
