package vehicles

import io.parking.core.data.vehicle.Vehicle

/** The plate as shown to the user: "ABC123, North Carolina"; the plate alone without a region. */
fun Vehicle.displayPlate(): String? =
    jurisdiction.name?.takeIf { it.isNotBlank() }?.let { "$licensePlateNumber, $it" } ?: licensePlateNumber
