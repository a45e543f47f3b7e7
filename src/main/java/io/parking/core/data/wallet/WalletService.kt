package io.parking.core.data.wallet

import io.parking.core.data.api.ApiResponse
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

interface WalletService {
    @GET("wallets/offers")
    fun getOffers(): Single<ApiResponse<List<Offer>>>

    @GET("wallets")
    fun getWallets(): Single<ApiResponse<List<Wallet>>>

    /** Buys a wallet of an offer, funded with [FundBody.amount] from the payment given. */
    @POST("wallets")
    fun create(@Body body: FundBody): Single<ApiResponse<Wallet>>

    /** Adds [FundBody.amount] to a wallet from the payment given. */
    @POST("wallets/{id}/charges")
    fun charge(@Path("id") walletId: Long, @Body body: FundBody): Single<ApiResponse<Wallet>>

    /** Changes a wallet's funding source and reload settings; nothing is charged. */
    @PUT("wallets/{id}")
    fun update(@Path("id") walletId: Long, @Body body: FundBody): Single<ApiResponse<Wallet>>

    data class FundBody(
        val offerId: Long?,
        val amount: Float?,
        val rechargeAmount: Float?,
        val autoRecharge: Boolean,
        val cardId: Long?,
        val thirdParty: String?,
        val token: String?
    )
}
