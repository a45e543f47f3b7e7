package io.parking.core.data.auth

import io.parking.core.data.api.AuthorizationEventProvider
import timber.log.Timber
import java.io.IOException
import javax.inject.Inject

/**
 * Refreshes the tokens on the calling thread, for the interceptors.
 */
class BlockingTokenRefresher @Inject constructor(
    private val tokenClient: TokenClient,
    private val authEvents: AuthorizationEventProvider
) {
    /** Throws an IOException when the tokens could not be refreshed. */
    @Synchronized
    fun refresh(authorizationHeader: String?, url: String?) {
        Timber.d("Refreshing tokens after $url")
        try {
            tokenClient.refresh().blockingAwait()
        } catch (e: RuntimeException) {
            throw IOException("Could not refresh tokens", e)
        }
        authEvents.push(AuthorizationEventProvider.Event.REFRESH_SUCCESSFUL)
    }
}
