package details

import com.google.gson.annotations.SerializedName

/**
 * The account's parking details from the server: whether it has premium access (the map tab) and
 * its account label, and the name under which its sessions are paid, if the operator gives one.
 */
data class ParkingZoneDetails(
    @SerializedName("premium") private val premium: Boolean = false,
    @SerializedName("accountLabel") private val label: String? = null,
    @SerializedName("paymentDetails") private val payment: String? = null
) {
    fun isPremium() = premium

    fun accountLabel() = label

    fun paymentDetails() = payment
}
