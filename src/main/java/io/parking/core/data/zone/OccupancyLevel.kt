package io.parking.core.data.zone

import com.passportparking.mobile.parkomaha.R

/**
 * How full a zone is, with the map image name ([icon]) and the drawable that show its availability.
 */
enum class OccupancyLevel(val icon: String, val iconResourceId: Int) {
    LOW("highAvailabilityZone", R.drawable.high_availability),
    MEDIUM("mediumAvailabilityZone", R.drawable.med_availability),
    HIGH("lowAvailabilityZone", R.drawable.low_availability)
}
