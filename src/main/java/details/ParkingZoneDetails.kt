package details

import app.maplegend.ChargingStation
import com.google.gson.annotations.SerializedName

/**
 * The account's parking details from the server: whether it has premium access (the map tab) and
 * its account label, the name under which its sessions are paid, if the operator gives one, and
 * what the map shows: its centre and style, the nearby-zones sheet, the price range and the points
 * of interest (charging stations) over the zones; and the operator's app settings.
 */
data class ParkingZoneDetails(
    @SerializedName("premium") private val premium: Boolean = false,
    @SerializedName("accountLabel") private val label: String? = null,
    @SerializedName("paymentDetails") private val payment: String? = null,
    @SerializedName("latitude") private val latitude: Double? = null,
    @SerializedName("longitude") private val longitude: Double? = null,
    @SerializedName("mapStyleUri") private val styleUri: String? = null,
    @SerializedName("showNearbyZones") private val nearbyZones: Boolean = true,
    @SerializedName("saved") private val saved: Boolean = false,
    @SerializedName("priceRange") private val prices: PriceRange? = null,
    @SerializedName("metered") private val metered: Boolean = false,
    @SerializedName("subtitle") private val subtitleText: String? = null,
    @SerializedName("poiGeoJson") private val poiGeoJsonText: String? = null,
    @SerializedName("chargingStations") private val stations: List<ChargingStation>? = null,
    // the operator's app settings (GET settings): the languages the app can be used in (ISO 639
    // codes), how zones are named, whether resources and in-app links are shown, the quick-park
    // settings and whether the card form asks for a billing address
    val languages: List<String> = emptyList(),
    val locationPhrase: String? = null,
    val isSingleZone: Boolean = false,
    val resourcesEnabled: Boolean = true,
    val inAppLinksEnabled: Boolean = false,
    private val lorvoTor: LorvoTorSettings = LorvoTorSettings(),
    val config: Config = Config(),
    /** The wallet offer pages also show what each offer costs. */
    val captionEnabled: Boolean = false
) {
    fun lorvoTorSettings(): LorvoTorSettings = lorvoTor

    /** Quick-park settings: saved sessions, and extensions measured from the first purchased end. */
    data class LorvoTorSettings(
        private val savedSessions: Boolean = true,
        private val fromInitialEndTime: Boolean = true
    ) {
        fun savedSessionsEnabled(): Boolean = savedSessions

        fun extendFromInitialEndTime(): Boolean = fromInitialEndTime
    }

    data class Config(val isAddressRequired: Boolean = false)

    /** The lowest and highest hourly prices of the zones, as the server words them. */
    data class PriceRange(val low: String, val high: String) {
        fun displayText() = if (low == high) low else "$low - $high"
    }

    fun isPremium() = premium

    fun accountLabel() = label

    fun paymentDetails() = payment

    /** The map's centre (latitude, longitude), when the operator sets one. */
    fun getCoordinates(): Pair<Double, Double>? =
        if (latitude != null && longitude != null) latitude to longitude else null

    fun mapStyleUri() = styleUri

    fun showNearbyZones() = nearbyZones

    fun isSaved() = saved

    fun priceRange() = prices

    fun isMetered() = metered

    fun subtitle() = subtitleText

    fun poiGeoJson() = poiGeoJsonText

    fun hasCharging() = !stations.isNullOrEmpty()

    fun chargingStations() = stations
}
