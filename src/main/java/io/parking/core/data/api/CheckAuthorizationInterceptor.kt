/*
 * Sends each request on and, when an access token is stored and the reply is 401–403, refreshes
 * tokens and retries once with the id token as bearer. The latest authorization event decides the
 * path: while authorization is pending, responses pass straight through, and right after a
 * successful refresh a repeat 401–403 logs out at once. A refresh error, or a retry still answered
 * with 401–403, clears the stored tokens and pushes UNAUTHORIZED.
 */
package io.parking.core.data.api

import io.parking.core.data.auth.BlockingTokenRefresher
import io.parking.core.data.auth.TokenClient
import okhttp3.Interceptor
import okhttp3.Response
import timber.log.Timber
import java.io.IOException

class CheckAuthorizationInterceptor(
    private val tokenClient: TokenClient,
    private val authEvents: AuthorizationEventProvider,
    private val tokenRefresher: BlockingTokenRefresher
) : Interceptor {

    private val TAG: String = CheckAuthorizationInterceptor::class.java.name

    override fun intercept(chain: Interceptor.Chain): Response {
        val lastEvent = authEvents.latestEvent()
        val request = chain.request()
        val response = chain.proceed(request)

        if (lastEvent == AuthorizationEventProvider.Event.AUTHORIZATION_PENDING ) {
            // Do nothing, pass the response through
            return response
        }

        // Without a stored access token there is no session to refresh
        val token = try {
            // A load error is printed and counts as no token, so the first response comes back
            // unchanged.
            tokenClient.load("access_token").blockingGet()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }

        if (token != null) {
            if (response.code() in 401..403) { // 401 = client has not provided correct credentials
                // Only one refresh per failure: if the last event was a successful refresh, the
                // else branch clears tokens instead of refreshing again.
                if (lastEvent != AuthorizationEventProvider.Event.REFRESH_SUCCESSFUL) {
                    var refreshed = false
                    try {
                        // Once this returns, refreshed marks that any later exception comes from
                        // loading the id token or from the retry.
                        tokenRefresher.refresh(response.request().header(AUTHORIZATION), response.request().url().toString())
                        refreshed = true
                        Timber.d("$TAG Re-attempting request")

                        val idToken = tokenClient.load("id_token").blockingGet()

                        // The discarded first response's body is closed before proceeding again,
                        // as OkHttp expects.
                        response.body()?.close()

                        // Sends the same request again, with any Authorization header replaced by
                        // Bearer and the loaded id token value.
                        val secondResponse = chain.proceed(
                            chain.request()
                                .newBuilder()
                                .removeHeader(AUTHORIZATION)
                                .addHeader(
                                    AUTHORIZATION,
                                    "Bearer ${idToken.value}"
                                ).build()
                        )

                        if (secondResponse.code() in 401..403) { // 401 = client has not provided correct credentials
                            tokenClient.clear().blockingAwait()

                            authEvents.push(AuthorizationEventProvider.Event.UNAUTHORIZED)
                        }

                        return secondResponse

                    } catch (e: Exception) {
                        // A network failure of the retry after a refresh that worked is no auth
                        // failure: the tokens stay and the caller gets the failure.
                        if (refreshed && e is IOException) throw e
                        Timber.e(e, "$TAG Error refreshing tokens")
                        tokenClient.clear().blockingAwait()

                        authEvents.push(AuthorizationEventProvider.Event.UNAUTHORIZED)
                    }
                } else {
                    tokenClient.clear().blockingAwait()
                    authEvents.push(AuthorizationEventProvider.Event.UNAUTHORIZED)
                }
            }
        } else {
            return response
        }

        return response
    }

    companion object {
        const val AUTHORIZATION            = "Authorization"
    }
}
