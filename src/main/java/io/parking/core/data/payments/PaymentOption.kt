package io.parking.core.data.payments

import io.parking.core.data.lineitem.LineItem
import io.parking.core.data.wallet.Offer

/**
 * One way of paying a quote, named by [key] (a lower-case [PaymentOptionKeys] name): the standard
 * payment with the methods in [paymentMethods] (card brands, "paypal", "googlepay"), one of the
 * user's wallets ([walletId]), or buying a wallet [offer] that costs [offerCost] and holds
 * [offerBalance].
 */
data class PaymentOption(
    val key: String,
    val total: Float?,
    val items: List<LineItem>?,
    val paymentMethods: List<String>?,
    val walletId: Long?,
    val walletRefillerAllowed: Boolean?,
    val offer: Offer?,
    val offerBalance: Float?,
    val offerCost: Float?
) {
    enum class PaymentOptionKeys { STANDARD, WALLET, OFFER }

    enum class PaymentMethodTypes { CREDIT_CARD, PAYPAL, GOOGLEPAY }

    enum class PaymentOptionCreditCards { VISA, MASTERCARD, AMEX, DISCOVER }
}
