package td

import android.content.SharedPreferences

/** Session values kept in the app's preferences. */
class SessionStore(private val preferences: SharedPreferences) {
    fun saveAccountKey(accountKey: String) {
        preferences.edit().putString("accountKey", accountKey).apply()
    }
}
