package details

import com.google.gson.annotations.SerializedName

/**
 * The account's parking details from the server: whether it has premium access (the map tab) and
 * its account label.
 */
data class ParkingZoneDetails(
    @SerializedName("premium") private val premium: Boolean = false,
    @SerializedName("accountLabel") private val label: String? = null
) {
    fun isPremium() = premium

    fun accountLabel() = label
}
