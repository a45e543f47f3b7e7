package location

import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.provider.Settings
import androidx.core.location.LocationManagerCompat

/** The device's location settings. */
object LocationSettingsHelper {
    /** Opens the system's location settings screen. */
    fun showLocationSettings(context: Context) {
        context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
    }

    /**
     * Runs [block] unless the location is known to be off ([locationEnabled] false): then the location
     * settings are shown instead.
     */
    fun checkThenRun(context: Context, locationEnabled: Boolean?, block: () -> Unit) {
        if (locationEnabled == false) {
            showLocationSettings(context)
        } else {
            block()
        }
    }

    /** Runs [block] for a free rate or with location on; else the location settings are shown. */
    fun checkAndRun(context: Context, isFree: Boolean?, block: () -> Unit) =
        checkThenRun(context, isFree == true || context.isLocationEnabled, block)
}

/** Whether the device's location is switched on. */
val Context.isLocationEnabled: Boolean
    get() = LocationManagerCompat.isLocationEnabled(getSystemService(Context.LOCATION_SERVICE) as LocationManager)
