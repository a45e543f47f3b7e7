package device

import android.app.Activity
import android.os.Build

/** What the payment result reports about the device the purchase was made on. */
class ActivityContextHelper(private val activity: Activity) {
    fun getDeviceInfo(): String = "${Build.MANUFACTURER} ${Build.MODEL} (Android ${Build.VERSION.RELEASE})"
}
