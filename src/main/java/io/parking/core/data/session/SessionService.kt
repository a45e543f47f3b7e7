package io.parking.core.data.session

import com.google.gson.annotations.JsonAdapter
import io.parking.core.data.DateTimeAdapter
import io.parking.core.data.api.ApiResponse
import io.parking.core.data.vehicle.Vehicle
import io.parking.core.data.zone.Zone
import io.parking.core.data.rate.Rate
import io.reactivex.Single
import org.threeten.bp.OffsetDateTime
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface SessionService {
    /** Starts a session for a quote, paid with a card, a wallet or a third party ("googlepay" with its token). */
    @POST("sessions")
    fun start(@Body body: PaymentBody): Single<ApiResponse<Session>>

    /** Extends a session to the end of a new quote for its zone. */
    @POST("sessions/{id}/extensions")
    fun extend(@Path("id") sessionId: Long, @Body body: PaymentBody): Single<ApiResponse<Session>>

    @POST("sessions/{id}/stop")
    fun stop(@Path("id") sessionId: Long): Single<ApiResponse<StopResponse>>

    @GET("sessions/{id}")
    fun get(@Path("id") sessionId: Long): Single<ApiResponse<Session>>

    /** The rate of the session's zone for adding time to it: it starts where the session ends. */
    @GET("sessions/{id}/rate")
    fun getExtensionRate(@Path("id") sessionId: Long): Single<ApiResponse<Rate>>

    @GET("sessions")
    fun getSessions(@Query("active") active: Boolean): Single<ApiResponse<List<Session>>>

    /** E-mails the session's receipt to the user. */
    @POST("sessions/{id}/receipts")
    fun sendReceipts(@Path("id") sessionId: Long): Single<ApiResponse<Any>>

    @GET("sessions/saved")
    fun getSavedSessions(): Single<ApiResponse<List<QPSavedSessionResponse>>>

    @POST("sessions/saved")
    fun saveSession(@Body body: LorvoTorSessionBody): Single<ApiResponse<QPSavedSessionResponse>>

    @DELETE("sessions/saved/{id}")
    fun deleteSavedSession(@Path("id") lorvoTorId: String): Single<ApiResponse<Any>>

    /** Whether the session's receipt and reminders go by SMS, and to which number. */
    @GET("sessions/{id}/sms")
    fun getSmsSettings(@Path("id") sessionId: Long): Single<ApiResponse<SmsSettings>>

    @PUT("sessions/{id}/sms")
    fun updateSmsSettings(@Path("id") sessionId: Long, @Body body: SmsSettings): Single<ApiResponse<SmsSettings>>

    data class SmsSettings(val phone: String?, val receiptsEnabled: Boolean, val remindersEnabled: Boolean)

    data class PaymentBody(
        val quoteId: Long,
        val cardId: Long? = null,
        val walletId: Long? = null,
        val thirdParty: String? = null,
        val token: String? = null
    )

    data class StopResponse(val sessionId: Long, @field:JsonAdapter(DateTimeAdapter::class) val endTime: OffsetDateTime)

    /** A quick-park session to keep: where, for what and how long. */
    data class LorvoTorSessionBody(val zoneId: Long, val vehicleId: Long?, val spaceId: Long?, val parkTimeMinutes: Long)

    /** A kept quick-park session: its zone, its space or vehicle, and how long. */
    data class QPSavedSessionResponse(
        val lorvoTorId: String,
        val zone: Zone,
        val space: Session.Space?,
        val vehicle: Vehicle?,
        val parkTimeMinutes: Long
    )
}
