package storage

import android.content.SharedPreferences
import td.AcceptanceStorage
import java.util.Locale
import javax.inject.Inject

/** The app's settings kept on the device (also the nearby-zones sheet's `appPreferences` and the payment screens' `preferences`). */
class Preferences @Inject constructor(private val preferences: SharedPreferences) {
    /**
     * Whether the terms were asked for at the start, before sign-in, and accepted there: a new
     * account then has them accepted on the server as it is created and goes on to its set-up.
     */
    fun requiresTerms(): Boolean = AcceptanceStorage(preferences).isAccepted()

    /** The country whose payment rules apply, e.g. "us" (lower case). */
    val countryCode: String
        get() = preferences.getString("currencyCode", null) ?: Locale.getDefault().country.ifEmpty { "us" }.lowercase(Locale.ROOT)
}
