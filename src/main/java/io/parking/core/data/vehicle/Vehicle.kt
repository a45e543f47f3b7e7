package io.parking.core.data.vehicle

/** A vehicle of the user, with the plate and where it is registered. */
data class Vehicle(
    val id: Long,
    val nickname: String?,
    val licensePlateNumber: String?,
    val jurisdiction: Jurisdiction
) {
    data class Jurisdiction(val name: String?, val countryCode: String?)
}
