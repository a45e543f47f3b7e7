package locale

import java.util.Locale

/**
 * The locale that the app runs in, as sent to the server with each request.
 */
object LocaleManager {
    @JvmStatic
    fun getCurrentLocale(): String = Locale.getDefault().toLanguageTag()
}
