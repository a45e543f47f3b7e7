package io.parking.core.data.zone

/**
 * A parking zone. Several zones may share a [number]; [distance] is in metres from the point that
 * the zones were searched near (0 otherwise).
 */
data class Zone(
    val id: Long,
    val number: String,
    val name: String,
    val info: String?,
    val distance: Float,
    val isOpen: Boolean,
    val settings: Settings,
    val occupancy: Occupancy?,
    val location: Location,
    val notifications: List<Notification>?
) {
    data class Settings(
        val parkingEnabled: Boolean,
        val extensionsEnabled: Boolean,
        val smsEnabled: Boolean,
        val isCommercial: Boolean,
        val vehicleBased: Boolean
    )

    data class Occupancy(
        val open: Boolean?,
        val spacesOccupied: Int?,
        val spacesTotal: Int?,
        val occupancyLevel: OccupancyLevel?
    )

    data class Location(val lat: Double, val lng: Double, val address: String?)

    data class Notification(val message: String)
}
