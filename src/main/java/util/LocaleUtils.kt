package util

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/** The locale that the context's resources are in. */
fun getLocale(context: Context): Locale = context.resources.configuration.locales[0]

/**
 * The context in the language the user picked (kept by UserSettingsRepository), for an activity's
 * attachBaseContext; the context itself when none was picked.
 */
fun Context.withSelectedLanguage(): Context {
    val language = getSharedPreferences("user_settings", Context.MODE_PRIVATE).getString("language", null)
        ?: return this
    val locale = Locale(language)
    Locale.setDefault(locale)
    val config = Configuration(resources.configuration)
    config.setLocale(locale)
    return createConfigurationContext(config)
}
