package io.parking.core.data.auth

import com.google.gson.annotations.SerializedName
import io.parking.core.data.api.ApiResponse
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * The token endpoint: the app's own token before sign-in, a user's tokens for their id and password,
 * and new tokens for a refresh token.
 */
interface TokenService {

    @POST("oauth/token")
    fun token(@Body body: TokenRequest): Single<ApiResponse<TokenResponse>>

    data class TokenRequest(
        @SerializedName("grant_type") val grantType: String,
        @SerializedName("user_id") val userId: Long? = null,
        val password: String? = null,
        @SerializedName("refresh_token") val refreshToken: String? = null
    )

    data class TokenResponse(
        @SerializedName("access_token") val accessToken: String,
        @SerializedName("id_token") val idToken: String?,
        @SerializedName("refresh_token") val refreshToken: String?,
        @SerializedName("expires_in") val expiresIn: Long
    )
}
