package settings

import javax.inject.Inject

/**
 * Preferences kept for the current device.
 */
class ActivityContextHelper @Inject constructor() {
    // area: cards
    /** The card preference sent with a new card; the app sets none. */
    fun cardPreference(): String? = null
}
