package settings

import android.content.Context
import javax.inject.Inject

/**
 * Preferences kept for the current device: the location phrase the app shows for zones and the
 * operator logged in on it, if any.
 */
class ActivityContextHelper @Inject constructor() {
    /** The card preference sent with a new card; the app sets none. */
    fun cardPreference(): String? = null

    fun getLocationPhrase(context: Context): String? =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(KEY_LOCATION_PHRASE, null)

    fun loggedInOperator(): String? = null

    companion object {
        private const val PREFERENCES = "operator"
        private const val KEY_LOCATION_PHRASE = "location_phrase"
    }
}
