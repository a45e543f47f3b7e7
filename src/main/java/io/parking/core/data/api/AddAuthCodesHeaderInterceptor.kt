/*
 * Intercepts OkHttp requests and reads the "access_token" entry from TokenRepository, blocking
 * until the Maybe finishes. If a token is found, the request goes on with a Bearer header from
 * attachAuthorizationHeader.
 */
package io.parking.core.data.api

import io.parking.core.data.auth.TokenRepository
import io.reactivex.Maybe
import okhttp3.Interceptor
import okhttp3.Response
import timber.log.Timber

class AddAuthCodesHeaderInterceptor(private val tokenRepository: TokenRepository) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        // Load errors become an empty Maybe, so blockingGet returns null and the original request
        // is sent unchanged.
        val token = tokenRepository.load("access_token")
            .onErrorResumeNext(Maybe.empty())
            .blockingGet() ?: return chain.proceed(originalRequest)

        Timber.d("${AddAuthCodesHeaderInterceptor::class.java.simpleName}: adding bearer token")
        val builder = attachAuthorizationHeader(originalRequest, token.value)
        return chain.proceed(builder.build())
    }
}
