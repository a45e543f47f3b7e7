package session

import timber.log.Timber

/**
 * Tracks the app's use session of the signed-in user; sign-out ends it.
 */
object SessionTracker {
    fun reset() {
        Timber.d("Session tracking reset")
    }
}
