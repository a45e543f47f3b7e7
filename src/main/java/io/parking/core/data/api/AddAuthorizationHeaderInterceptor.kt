package io.parking.core.data.api

import io.parking.core.data.auth.BlockingTokenRefresher
import io.parking.core.data.auth.TokenRepository
import fh.a_2
import kg.b0_2
import kg.d0_2
import kg.w_2
import zd.l_2

class AddAuthorizationHeaderInterceptor(
    private val tokenRepository: TokenRepository,
    private val tokenRefresher: BlockingTokenRefresher
) : w_2 {

    override fun intercept(chain: w_2.a_2): d0_2 {
        val originalRequest = chain.k()
        var token = tokenRepository.load("id_token")
            .s(l_2.h())
            .b()

        // Only an existing expired token triggers a synchronous refresh, followed by a reload. A
        // missing token is not refreshed.
        if (token != null && token.isExpired()) {
            tokenRefresher.refresh(null, null)
            token = tokenRepository.load("id_token")
                .s(l_2.h())
                .b()
        }
        // If no token remains after the reload, the request is sent without an Authorization
        // header.
        token ?: return chain.a(originalRequest)

        a_2.a("${AddAuthorizationHeaderInterceptor::class.java.simpleName}: adding bearer token")
        val builder = attachAuthorizationHeader(originalRequest, token.value)
        return chain.a(builder.b())
    }
}

/**
 * For a token abc the header value is "Bearer abc". A builder is returned so callers finish the
 * request themselves.
 */
fun attachAuthorizationHeader(request: b0_2, accessToken: String): b0_2.a_2 {
    return request.i().a("Authorization", "Bearer $accessToken")
}
