package helpshift

import io.parking.core.data.user.User
import timber.log.Timber

/**
 * The in-app support session: which user support requests come from. The support SDK is not part of
 * this build, so the session only keeps the user.
 */
object HelpshiftSession {
    var userId: Long? = null
        private set

    fun login(user: User) {
        userId = user.id
        Timber.d("Support session for user ${user.id}")
    }

    fun logout() {
        userId = null
    }
}
