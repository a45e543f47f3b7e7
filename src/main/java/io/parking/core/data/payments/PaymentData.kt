package io.parking.core.data.payments

import io.parking.core.data.wallet.WalletPurchaseData

/**
 * What a purchase is paid with: a saved card, the user's PayPal account, or a Google Pay token
 * ([thirdParty] "paypal" or "googlepay"), and the wallet being bought, if any.
 */
data class PaymentData(
    val cardId: Long? = null,
    val thirdParty: String? = null,
    val token: String? = null,
    val walletItem: WalletPurchaseData? = null
)
