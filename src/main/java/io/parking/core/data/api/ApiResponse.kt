/*
 * Wraps either a Retrofit response or a thrown error into one shape with a code, body, total count
 * and error message.
 */
package io.parking.core.data.api

import timber.log.Timber
import retrofit2.Response

/**
 * Generic API response class for all REST API related actions
 */
class ApiResponse<T> {
    val code: Int
    val body: T?
    val totalCount: Int?
    val errorMessage: String?

    val isServerError get() = code in 500..600
    /**
     * Both bounds are inclusive, so 204 and 300 both count as successful here.
     */
    val isSuccessful get() = code in 200..300

    constructor(response: Response<T>, errorParser: ErrorParser) {
        code = response.code()
        // toInt throws if the header is not a number, and that exception escapes the constructor.
        totalCount = response.headers().get("X-Total-Count")?.toInt()
        // The body is kept only on success; on failure it stays null and the error body is parsed.
        if (response.isSuccessful()) {
            body = response.body()
            errorMessage = null
        } else {
            var error: String? = if (response.errorBody() != null) {
                try {
                    // string() reads the error body, and any exception from reading or parsing is
                    // logged and treated as no error.
                    response.errorBody()?.string()?.let { errorParser.getError(it) }
                } catch (e: Exception) {
                    Timber.e(e, "Could not parse error")
                    null
                }
            } else {
                null
            }
            // A blank parsed error falls back to the HTTP status message
            if (error == null || error.trim { it <= ' ' }.isEmpty()) {
                // The HTTP status message is used, with a fixed default text if message() returns
                // null.
                error = response.message() ?: "An error occurred"
            }
            errorMessage = error
            body = null
        }
    }

    /**
     * A thrown error is recorded as code 500, so isServerError is true and isSuccessful is false.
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
