package app.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import location.isLocationEnabled

/** Whether the app may read the device's location. */
object LocationServicesState {
    fun isPermissionGranted(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    fun getState(context: Context): Boolean = isPermissionGranted(context)

    /** Location can be read: permitted and switched on. */
    fun isEnabled(context: Context): Boolean = isPermissionGranted(context) && context.isLocationEnabled
}
