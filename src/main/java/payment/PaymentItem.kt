package payment

import android.os.Parcel
import android.os.Parcelable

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

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(type)
    }
}
