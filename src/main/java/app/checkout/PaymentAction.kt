package app.checkout

import app.checkout.PaymentListController.PaymentAction

/**
 * What "add a payment method" does at checkout: where the user already has a wallet that the quote
 * accepts, only a card can be added (none where cards aren't accepted); where a wallet can be
 * bought, the user chooses between a card and a wallet, or gets the wallet where cards aren't
 * accepted; otherwise a card.
 */
internal fun getPaymentAction(walletEnabled: Boolean, walletOrOfferEnabled: Boolean, cardsEnabled: Boolean): PaymentAction = when {
    walletEnabled -> if (cardsEnabled) PaymentAction.ADD_CARD else PaymentAction.SHOW_ERROR
    walletOrOfferEnabled -> if (cardsEnabled) PaymentAction.SHOW_OPTIONS else PaymentAction.ADD_WALLET
    else -> PaymentAction.ADD_CARD
}
