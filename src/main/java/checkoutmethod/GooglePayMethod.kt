package checkoutmethod

import io.parking.core.data.payments.PaymentData
import payment.PaymentItem

/** Google Pay as the way of paying; [token] is the payment token once Google Pay has given one. */
class GooglePayMethod(val token: String?) : PaymentItem() {
    override val type = "googlepay"
    override val label = "Google Pay"
    override val paymentData get() = PaymentData(thirdParty = type, token = token)
}
