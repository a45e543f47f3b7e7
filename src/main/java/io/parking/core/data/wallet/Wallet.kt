package io.parking.core.data.wallet

import io.parking.core.data.payments.PaymentData
import io.parking.core.data.payments.cards.Card

/**
 * A user's prefunded wallet, bought from an [offer]. It is reloaded from its [card], PayPal account
 * ([paypal_id]) or a third party ("googlepay"), by [rechargeAmount] when [autoRecharge] is on.
 */
data class Wallet(
    val id: Long,
    val offer: Offer,
    val balance: Float,
    val autoRecharge: Boolean,
    val rechargeAmount: Float?,
    val card: Card?,
    val paypal_id: String?,
    val thirdParty: String?
)

/** The methods that the wallet can be funded with. */
fun Wallet.getAllAcceptedOfferPaymentTypes(): List<String> = offer.paymentMethods

/** The wallet's funding source as payment data: its card or third party; null when it has neither. */
fun Wallet.getPaymentSelectorItem(): PaymentData? =
    if (card == null && thirdParty == null) null else PaymentData(cardId = card?.id, thirdParty = thirdParty)
