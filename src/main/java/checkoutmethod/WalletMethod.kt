package checkoutmethod

import io.parking.core.data.payments.cards.Card
import payment.PaymentItem

/** A saved card as the way of paying. */
class WalletMethod(val card: Card) : PaymentItem() {
    override val type = "card"
    override val label get() = "${card.type} •••• ${card.tail}"
}
