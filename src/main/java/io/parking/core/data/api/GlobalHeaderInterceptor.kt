package io.parking.core.data.api

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds the global headers to every request.
 */
class GlobalHeaderInterceptor : Interceptor {

    /**
     * The locale parameter is added to the URL first, then User-Agent on top.
     */
    override fun intercept(chain: Interceptor.Chain): Response =
        chain.proceed(attachUserAgent(attachLocaleParameter(chain.request()).build()).build())
}
