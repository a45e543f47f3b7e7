package io.parking.core.data.api

import io.parking.core.data.auth.TokenRepository
import fh.a_2
import kg.d0_2
import kg.w_2
import zd.l_2

class AddAuthCodesHeaderInterceptor(private val tokenRepository: TokenRepository) : w_2 {

    override fun intercept(chain: w_2.a_2): d0_2 {
        val originalRequest = chain.k()
        // Without a stored access token the request proceeds unchanged instead of failing.
        val token = tokenRepository.load("access_token")
            .s(l_2.h())
            .b() ?: return chain.a(originalRequest)

        a_2.a("${AddAuthCodesHeaderInterceptor::class.java.simpleName}: adding bearer token")
        val builder = attachAuthorizationHeader(originalRequest, token.value)
        return chain.a(builder.b())
    }
}
