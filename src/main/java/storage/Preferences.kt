package storage

import android.content.SharedPreferences
import td.AcceptanceStorage
import javax.inject.Inject

/** The app's settings kept on the device (also the nearby-zones sheet's `appPreferences`). */
class Preferences @Inject constructor(private val preferences: SharedPreferences) {
    /** Whether the terms are still to be accepted: the user has not accepted them in the sign-in flow. */
    fun requiresTerms(): Boolean = !AcceptanceStorage(preferences).isAccepted()
}
