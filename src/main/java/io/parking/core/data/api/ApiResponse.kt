package io.parking.core.data.api

import fh.a_2
import retrofit2.s_2

/**
 * Generic API response class for all REST API related actions
 */
class ApiResponse<T> {
    val code: Int
    val body: T?
    val totalCount: Int?
    val errorMessage: String?

    val isServerError get() = code in 500..600
    val isSuccessful get() = code in 200..300

    constructor(response: s_2<T>, errorParser: ErrorParser) {
        code = response.b()
        // A missing X-Total-Count gives null. A non-numeric value throws NumberFormatException.
        totalCount = response.e().e("X-Total-Count")?.toInt()
        if (response.f()) {
            body = response.a()
            errorMessage = null
        } else {
            // A failure while reading or parsing the error body is logged and treated as no
            // message.
            var error: String? = if (response.d() != null) {
                try {
                    response.d()?.string()?.let { errorParser.getError(it) }
                } catch (e: Exception) {
                    a_2.e(e, "Could not parse error")
                    null
                }
            } else {
                null
            }
            // A blank parsed error falls back to the HTTP status message
            if (error == null || error.trim { it <= ' ' }.isEmpty()) {
                // If the status message is null as well, a fixed text is used, so errorMessage is
                // never null here.
                error = response.g() ?: "An error occurred"
            }
            errorMessage = error
            body = null
        }
    }

    /**
     * Transport failures are mapped to code 500, so isServerError reports true for them.
     */
    constructor(error: Throwable) {
        code = 500
        body = null
        totalCount = null
        errorMessage = error.message
    }

    override fun toString(): String =
        "ApiResponse(code=$code, totalCount=$totalCount, body=$body, errorMessage=$errorMessage)"
}
