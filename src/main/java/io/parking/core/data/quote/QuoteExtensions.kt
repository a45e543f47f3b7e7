package io.parking.core.data.quote

import io.parking.core.data.payments.PaymentOption
import io.parking.core.data.payments.PaymentOption.PaymentOptionKeys
import io.parking.core.data.wallet.Offer
import java.util.Locale

// Rules that read a quote's payment options: which ways of paying it takes.

private fun Quote.options(key: PaymentOptionKeys): List<PaymentOption> =
    paymentOptions.orEmpty().filter { it.key == key.name.lowercase(Locale.ROOT) }

private val cardBrands = PaymentOption.PaymentOptionCreditCards.values().map { it.name.lowercase(Locale.ROOT) }

/** Only a wallet pays this quote: it has payment options, and none of them is the standard one. */
fun Quote.isWalletOnly(): Boolean = !paymentOptions.isNullOrEmpty() && options(PaymentOptionKeys.STANDARD).isEmpty()

/** The standard option's methods, plus "wallet" and "offer" when the quote has such options; null without options. */
val Quote.acceptedPaymentMethods: List<String>?
    get() = paymentOptions?.flatMap {
        if (it.key == PaymentOptionKeys.STANDARD.name.lowercase(Locale.ROOT)) it.paymentMethods.orEmpty() else listOf(it.key)
    }?.distinct()

/** The methods of the standard option: card brands, "paypal", "googlepay". */
val Quote.acceptedPaymentTypes: List<String>
    get() = options(PaymentOptionKeys.STANDARD).flatMap { it.paymentMethods.orEmpty() }.distinct()

/** The card brands that the standard option takes. */
val Quote.acceptedCards: List<String> get() = acceptedPaymentTypes.filter { it in cardBrands }

/** The wallet offers that can be bought to pay this quote. */
val Quote.offerOptions: List<PaymentOption> get() = options(PaymentOptionKeys.OFFER)

/** The methods that the offers can be bought with. */
val Quote.allAcceptedOfferPaymentTypes: List<String>
    get() = offerOptions.flatMap { it.offer?.paymentMethods.orEmpty() }.distinct()

/** The card brands that the offers can be bought with. */
val Quote.offerAcceptedCards: List<String>
    get() = offerOptions.flatMap { it.offer?.acceptedCards.orEmpty() }.distinct()

@JvmName("offerAcceptedCardsOf")
fun Quote.getOfferAcceptedCards(): List<String> = offerAcceptedCards

/** The offer of this quote with the id [offerId], which names the methods it can be bought with. */
fun getAcceptedOfferPaymentMethods(quote: Quote, offerId: Long): Offer? =
    quote.offerOptions.firstOrNull { it.offer?.id == offerId }?.offer

/** The ids of the user's wallets that can pay this quote. */
val Quote.validWallets: List<Long> get() = options(PaymentOptionKeys.WALLET).mapNotNull { it.walletId }

/** For each of [validWallets]: whether it may be refilled in this zone. */
val Quote.walletFlags: List<Boolean>
    get() = options(PaymentOptionKeys.WALLET).filter { it.walletId != null }.map { it.walletRefillerAllowed == true }

/** Validation codes cover the whole price: codes were applied and nothing is left to pay. */
fun Quote.isFullyValidated(): Boolean = !validationCodes.isNullOrEmpty() && paymentOptions?.firstOrNull()?.total == 0f
