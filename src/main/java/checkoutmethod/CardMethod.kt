package checkoutmethod

import io.parking.core.data.payments.cards.Card
import io.parking.core.data.payments.PaymentData
import payment.PaymentItem

/** A saved card as the way of paying. */
class CardMethod(val card: Card) : PaymentItem() {
    override val type = "card"
    override val label get() = "${card.type} •••• ${card.tail}"
    override val paymentData get() = PaymentData(cardId = card.id)
}
