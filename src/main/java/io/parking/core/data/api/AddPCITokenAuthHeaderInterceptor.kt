/*
 * Adds a Bearer header from the "pci_access_token" entry of PCITokenRepository. The suspending
 * load runs inside runBlocking, which blocks the OkHttp thread until it finishes.
 */
package io.parking.core.data.api

import io.parking.core.data.auth.PCITokenRepository
import okhttp3.Interceptor
import okhttp3.Response
import timber.log.Timber
import kotlinx.coroutines.runBlocking

class AddPCITokenAuthHeaderInterceptor(private val tokenRepository: PCITokenRepository) :
    Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        // runCatching turns any load failure into null, and a null token sends the original
        // request unchanged.
        val token = runCatching {
            runBlocking {
                tokenRepository.load("pci_access_token")
            }
        }.getOrNull() ?: return chain.proceed(originalRequest)

        Timber.d("${AddPCITokenAuthHeaderInterceptor::class.java.simpleName}: adding bearer token")
        val builder = attachAuthorizationHeader(originalRequest, token.token)
        return chain.proceed(builder.build())
    }
}
