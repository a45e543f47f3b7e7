package checkoutmethod

import io.parking.core.data.payments.PaymentData
import payment.PaymentItem

/** The user's linked PayPal account as the way of paying. */
class PaypalMethod(val paypalId: Long) : PaymentItem() {
    override val type = "paypal"
    override val label = "PayPal"
    override val paymentData get() = PaymentData(thirdParty = type)
}
