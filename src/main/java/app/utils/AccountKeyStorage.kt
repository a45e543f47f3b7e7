package app.utils

import android.content.SharedPreferences

/** The card account key, kept in the app's preferences; "" when none is stored. */
class AccountKeyStorage(private val preferences: SharedPreferences) {
    fun load(): String = preferences.getString(KEY, "") ?: ""

    fun save(key: String) = preferences.edit().putString(KEY, key).apply()

    private companion object {
        const val KEY = "accountKey"
    }
}
