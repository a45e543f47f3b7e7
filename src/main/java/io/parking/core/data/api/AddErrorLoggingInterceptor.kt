/*
 * Logs each 4xx or 5xx response as a Timber error with method, path, code and message, then
 * returns the response unchanged.
 */
package io.parking.core.data.api

import timber.log.Timber
import okhttp3.Interceptor
import okhttp3.Response

class AddErrorLoggingInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val response = chain.proceed(request)
        val code = response.code()
        // All 4xx and 5xx errors will be reported
        if (code in 400..599) {
            val message = "MESSAGE: ${request.method()}  ${request.url().encodedPath()}\n Response code: ${response.code()}\n ${response.message()}"
            // Digits are removed so that, for example, "/users/42/permits" and "/users/7/permits"
            // both yield "/users//permits" and are grouped under one name.
            val name = Regex("[0-9]").replace(request.url().encodedPath(), "")
            val exception = Exception(name)
            // A single frame replaces the real stack, with the stripped path as its class and, for
            // example, "GET 404" as its method.
            exception.stackTrace =
                arrayOf(StackTraceElement(name, "${request.method()} ${response.code()}", "", 0))
            Timber.e(exception, message)
        }
        return response
    }
}
