/*
 * Declares the Retrofit endpoints for asking for a parking quote, reading one back by id and
 * adding a validation code to a session, each answering with an RxJava Single of ApiResponse. It
 * also holds the request bodies these endpoints send and the quote error types, each tied to a
 * string resource. QuoteRequest goes out as the POST body, with only its startTime written through
 * DateTimeAdapter.
 */
package io.parking.core.data.quote

import com.google.gson.annotations.JsonAdapter
import com.passportparking.mobile.parkomaha.R
import io.parking.core.data.DateTimeAdapter
import io.parking.core.data.api.ApiResponse
import io.parking.core.data.session.Session
import io.reactivex.Single
import org.threeten.bp.OffsetDateTime
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface QuoteService {
    @POST("quotes")
    fun requestQuote(@Body body: QuoteRequest): Single<ApiResponse<Quote>>

    @GET("quotes/{id}")
    fun getQuote(@Path("id") id: Long): Single<ApiResponse<Quote>>

    /**
     * This endpoint sits among the quote endpoints, but it posts to a session path and answers
     * with a Session rather than a Quote.
     */
    @POST("sessions/{id}/validations")
    fun addValidationCode(@Path("id") sessionId: Long, @Body body: ValidationBody): Single<ApiResponse<Session>>

    /**
     * Only startTime has a custom adapter, and the other fields use the default serialization.
     */
    data class QuoteRequest(
        @field:JsonAdapter(DateTimeAdapter::class) val startTime: OffsetDateTime,
        val parkTimeMinutes: Long,
        val zoneId: Long,
        val vehicleId: Long?,
        val spaceId: Long?,
        val calculationOption: CalculationOption
    )

    /**
     * Wraps the single code so that it is sent as an object with a validationCode field rather
     * than as a bare string.
     */
    data class ValidationBody(val validationCode: String)

    /** The errors that quote requests get: [errorType] is the server's message. */
    enum class QuoteErrorType(val errorType: String, val errorString: Int) {
        // Each entry pairs a message text with the string resource id for it; for example,
        // ZONE_CLOSED pairs "Zone closed" with R.string.error_quote_zone_closed.
        INVALID_SESSION("Invalid session", R.string.error_quote_invalid_session),
        INVALID_VEHICLE("Invalid vehicle", R.string.error_quote_invalid_vehicle),
        BAD_REQUEST("Bad request", R.string.error_quote_bad_request),
        ZONE_CLOSED("Zone closed", R.string.error_quote_zone_closed),
        SESSION_NOT_FOUND("Session not found", R.string.error_quote_session_not_found),
        ZONE_NOT_VEHICLE_BASED("Zone not vehicle based", R.string.error_quote_zone_not_vehicle_based),
        VALIDATION_NOT_ENABLED("Validation not enabled", R.string.error_quote_validation_not_enabled),
        VALIDATION_CODE_REUSE("Validation code reuse", R.string.error_quote_validation_code_reuse),
        NOT_FOUND("Not found", R.string.error_quote_not_found),
        INVALID_VALIDATION_CODE("Invalid validation code", R.string.error_quote_invalid_validation_code),
        USER_VALIDATION_CODE_REUSE("User validation code reuse", R.string.error_quote_user_validation_code_reuse),
        ARGUMENT_MISSING("Argument missing", R.string.error_quote_argument_missing),
        REQUEST_TIMED_OUT("Request timed out", R.string.error_quote_request_timed_out)
    }
}
