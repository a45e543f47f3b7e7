package io.parking.core.data.api

import io.parking.core.data.auth.PCITokenRepository
import fh.a_2
import kg.d0_2
import kg.w_2
import kotlinx.coroutines.runBlocking

class AddPCITokenAuthHeaderInterceptor(private val tokenRepository: PCITokenRepository) :
    w_2 {

    override fun intercept(chain: w_2.a_2): d0_2 {
        val originalRequest = chain.k()
        // runBlocking lets the suspending load run on the interceptor thread. Any exception or a
        // null token sends the request unchanged.
        val token = runCatching {
            runBlocking {
                tokenRepository.load("pci_access_token")
            }
        }.getOrNull() ?: return chain.a(originalRequest)

        a_2.a("${AddPCITokenAuthHeaderInterceptor::class.java.simpleName}: adding bearer token")
        val builder = attachAuthorizationHeader(originalRequest, token.token)
        return chain.a(builder.b())
    }
}
