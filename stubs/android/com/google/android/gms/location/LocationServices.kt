// Stand-in for Google Play services' fused location, com.google.android.gms.location (Play services is a host
// program that Robolectric lacks, so its client cannot answer here): the fused client answers from Android's own
// LocationManager, with the newest last fix of its enabled providers.
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}

class FusedLocationProviderClient internal constructor(context: Context) {
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /** The last known fix, or null when there is none or no permission. */
    val lastLocation: Task<Location> get() = Tasks.forResult(newestFix())

    @Suppress("UNUSED_PARAMETER")
    fun getCurrentLocation(priority: Int, cancellationToken: CancellationToken?): Task<Location> = Tasks.forResult(newestFix())

    @SuppressLint("MissingPermission")
    private fun newestFix(): Location? = locationManager.getProviders(true).mapNotNull { provider ->
        try {
            locationManager.getLastKnownLocation(provider)
        } catch (e: SecurityException) {
            null
        }
    }.maxByOrNull { it.time }
}

/** The priorities of a location request. */
class LocationRequest private constructor() {
    companion object {
        const val PRIORITY_HIGH_ACCURACY = Priority.PRIORITY_HIGH_ACCURACY
        const val PRIORITY_BALANCED_POWER_ACCURACY = Priority.PRIORITY_BALANCED_POWER_ACCURACY
    }
}

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
    const val PRIORITY_BALANCED_POWER_ACCURACY = 102
}
