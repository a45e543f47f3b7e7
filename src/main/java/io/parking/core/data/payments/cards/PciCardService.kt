package io.parking.core.data.payments.cards

import io.parking.core.data.api.ApiResponse
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * The card-data (PCI) endpoint: the card number goes only here, with the PCI token, and comes back
 * as a token that the card endpoints take.
 */
interface PciCardService {
    @POST("pci/cards")
    fun tokenize(@Body body: CardDataBody): Single<ApiResponse<CardToken>>

    data class CardDataBody(val cardNumber: String, val cvc: Int?, val expMonth: Int, val expYear: Int)

    data class CardToken(val token: String)
}
