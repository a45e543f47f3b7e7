/*
 * Declares the endpoints under cards and cards/{id}, each returning a Single of ApiResponse that
 * CardRepository turns into a Resource.
 */
package io.parking.core.data.payments.cards

import io.parking.core.data.api.ApiResponse
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

interface CardService {
    /** Saves a card that the PCI service has turned into a token. */
    @POST("cards")
    fun add(@Body body: AddCardBody): Single<ApiResponse<Card>>

    @GET("cards")
    fun getAll(): Single<ApiResponse<List<Card>>>

    @GET("cards/{id}")
    fun get(@Path("id") id: Long): Single<ApiResponse<Card?>>

    @PUT("cards/{id}")
    fun update(@Path("id") id: Long, @Body body: UpdateCardBody): Single<ApiResponse<Card?>>

    @DELETE("cards/{id}")
    fun delete(@Path("id") id: Long): Single<ApiResponse<Card>>

    /**
     * Carries the token that PciCardService returned in place of the card number, which never
     * reaches this endpoint.
     */
    data class AddCardBody(
        val token: String,
        val firstName: String?,
        val lastName: String?,
        val postalCode: String?,
        val cardPreference: String?
    )

    /**
     * Every field is nullable, so one request can change the expiry, the name, or both.
     */
    data class UpdateCardBody(val expMonth: Int?, val expYear: Int?, val firstName: String?, val lastName: String?)
}
