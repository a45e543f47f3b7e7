package app.operator

import java.util.Locale
import javax.inject.Inject

/** Settings of the operator that the payment screens read. */
class ActivityContextHelper @Inject constructor() {
    /** The country the payments are made in, as an ISO 3166 code. */
    fun countryCode(): String = Locale.getDefault().country.ifEmpty { "US" }
}
