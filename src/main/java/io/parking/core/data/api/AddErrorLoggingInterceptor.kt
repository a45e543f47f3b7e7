package io.parking.core.data.api

import fh.a_2
import kg.d0_2
import kg.w_2

class AddErrorLoggingInterceptor : w_2 {
    override fun intercept(chain: w_2.a_2): d0_2 {
        val request = chain.k()
        val response = chain.a(request)
        val code = response.f()
        // All 4xx and 5xx errors will be reported
        if (code in 400..599) {
            val message = "MESSAGE: ${request.h()}  ${request.k().d()}\n Response code: ${response.f()}\n ${response.q()}"
            // Digits are stripped so values that differ only by ids share one name, e.g. "a/42"
            // becomes "a/".
            val name = Regex("[0-9]").replace(request.k().d(), "")
            val exception = Exception(name)
            // A single synthetic frame carries the method and status in place of a real stack
            // trace.
            exception.stackTrace =
                arrayOf(StackTraceElement(name, "${request.h()} ${response.f()}", "", 0))
            a_2.e(exception, message)
        }
        // The response is returned untouched whether or not it was reported.
        return response
    }
}
