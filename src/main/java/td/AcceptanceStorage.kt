package td

import android.content.SharedPreferences

/** Whether the user has accepted the terms in the sign-in flow, kept in the app's preferences. */
class AcceptanceStorage(private val preferences: SharedPreferences) {
    fun setAccepted(accepted: Boolean) {
        preferences.edit().putBoolean(KEY, accepted).apply()
    }

    fun isAccepted(): Boolean = preferences.getBoolean(KEY, false)

    private companion object {
        const val KEY = "termsAccepted"
    }
}
