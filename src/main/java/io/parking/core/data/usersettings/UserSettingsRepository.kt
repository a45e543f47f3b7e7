package io.parking.core.data.usersettings

import android.content.Context
import java.util.Locale
import javax.inject.Inject

/**
 * Settings that the user picks in the app, kept on the device.
 */
class UserSettingsRepository @Inject constructor(context: Context) {
    private val prefs = context.getSharedPreferences("user_settings", Context.MODE_PRIVATE)

    /** The language code picked, or the device's language. */
    fun getSelectedLanguage(): String = prefs.getString("language", null) ?: Locale.getDefault().language

    fun setSelectedLanguage(language: String) {
        prefs.edit().putString("language", language).apply()
    }
}
