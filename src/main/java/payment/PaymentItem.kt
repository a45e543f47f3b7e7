package payment

import android.os.Parcel
import android.os.Parcelable
import io.parking.core.data.payments.PaymentData

/**
 * A way of paying that a checkout screen can hold as its choice: a card, a wallet, PayPal or
 * Google Pay. [type] names the kind, [label] is what the payment selector shows.
 *
 * It travels in screen arguments as a Parcelable within the process; only its kind is written
 * to a parcel.
 */
abstract class PaymentItem : Parcelable {
    abstract val type: String
    abstract val label: String

    /** What a purchase paid this way sends to the server. */
    open val paymentData: PaymentData? get() = null

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(type)
    }
}
