/*
 * Declares the endpoints for the signed-in user, all on users/me. The same GET is offered twice:
 * getUser returns LiveData for NetworkUnboundResource, and fetchUser returns a Single for RxJava
 * chains.
 */
package io.parking.core.data.user

import androidx.lifecycle.LiveData
import io.parking.core.data.api.ApiResponse
import io.parking.core.data.auth.PCIToken
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH

/**
 * The signed-in user's account.
 */
interface UserService {

    @GET("users/me")
    fun getUser(): LiveData<ApiResponse<User>>

    @GET("users/me")
    fun fetchUser(): Single<ApiResponse<User>>

    @PATCH("users/me")
    fun update(@Body updates: UserUpdates): LiveData<ApiResponse<UserUpdates>>

    @DELETE("users/me")
    fun delete(): LiveData<ApiResponse<Void>>

    /**
     * This suspend function returns the token itself and throws on failure, so its caller catches
     * HttpException and IOException.
     */
    @GET("users/me/pci-token")
    suspend fun getPCIToken(): PCIToken

    /** [tempPassword] is the temporary password from the code confirmation. */
    data class CreateUserBody(
        val email: String? = null,
        val phoneNumber: String? = null,
        val pinCode: String,
        val tempPassword: String?
    )

    data class UserUpdates(
        val firstName: String? = null,
        val lastName: String? = null,
        val phone: String? = null,
        val email: String? = null
    )
}
