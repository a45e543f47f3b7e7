package settings

import android.content.SharedPreferences
import java.util.Locale
import javax.inject.Inject

/** The user's stored choices that the payment screens read. */
class Preferences @Inject constructor(private val preferences: SharedPreferences) {
    /** The country whose payment rules apply, e.g. "us" (lower case). */
    val currencyCode: String
        get() = preferences.getString("currencyCode", null) ?: Locale.getDefault().country.ifEmpty { "us" }.lowercase(Locale.ROOT)
}
