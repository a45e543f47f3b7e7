/*
 * Adds a Bearer header built from the "id_token" entry. An expired token is refreshed
 * synchronously through BlockingTokenRefresher and then loaded again before the header is added.
 * With no token, the request is sent unchanged. The file also defines attachAuthorizationHeader,
 * which the other token interceptors use.
 */
package io.parking.core.data.api

import io.parking.core.data.auth.BlockingTokenRefresher
import io.parking.core.data.auth.TokenRepository
import io.reactivex.Maybe
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import timber.log.Timber

class AddAuthorizationHeaderInterceptor(
    private val tokenRepository: TokenRepository,
    private val tokenRefresher: BlockingTokenRefresher
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        var token = tokenRepository.load("id_token")
            .onErrorResumeNext(Maybe.empty())
            .blockingGet()

        // Only a token that exists and is expired triggers a refresh, so a missing token never
        // causes one.
        if (token != null && token.isExpired()) {
            tokenRefresher.refresh(null, null)
            // Reads the stored value again after the refresh, and errors again fall back to null.
            token = tokenRepository.load("id_token")
                .onErrorResumeNext(Maybe.empty())
                .blockingGet()
        }
        token ?: return chain.proceed(originalRequest)

        Timber.d("${AddAuthorizationHeaderInterceptor::class.java.simpleName}: adding bearer token")
        val builder = attachAuthorizationHeader(originalRequest, token.value)
        return chain.proceed(builder.build())
    }
}

fun attachAuthorizationHeader(request: Request, accessToken: String): Request.Builder {
    // addHeader appends, so an Authorization header already on the request stays alongside the new
    // one.
    return request.newBuilder().addHeader("Authorization", "Bearer $accessToken")
}
