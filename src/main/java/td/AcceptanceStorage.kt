package td

import android.content.SharedPreferences

/** Whether the user has accepted the terms in the sign-in flow, kept in the app's preferences. */
class AcceptanceStorage(private val session: SharedPreferences) {
    fun setAccepted(accepted: Boolean) {
        session.edit().putBoolean(KEY, accepted).apply()
    }

    fun isAccepted(): Boolean = session.getBoolean(KEY, false)

    private companion object {
        const val KEY = "termsAccepted"
    }
}
