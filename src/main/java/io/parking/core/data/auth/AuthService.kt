package io.parking.core.data.auth

import androidx.lifecycle.LiveData
import io.parking.core.data.api.ApiResponse
import io.parking.core.data.user.UserService
import io.reactivex.Completable
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Sign-in: a code sent by e-mail, SMS or voice call, its confirmation, then the PIN.
 */
interface AuthService {

    @POST("auth/users")
    fun createUser(@Body body: UserService.CreateUserBody): Single<Credentials>

    @POST("auth/pin")
    fun verify(@Body body: VerifyPinBody): Single<Credentials>

    @POST("auth/pin/reset")
    fun resetPin(@Body body: ResetPinBody): Completable

    @POST("auth/code")
    fun request(@Body body: RequestBody): LiveData<ApiResponse<Void>>

    @POST("auth/code/confirm")
    fun confirm(@Body body: ConfirmationBody): LiveData<ApiResponse<ConfirmationResponse>>

    enum class Method { EMAIL, PHONE, VOICE }

    /** The user and the password that the token endpoint takes for them. */
    data class Credentials(val userId: Long, val password: String)

    /** [tempPassword] is the temporary password from [ConfirmationResponse]. */
    data class VerifyPinBody(
        val email: String? = null,
        val phoneNumber: String? = null,
        val pinCode: String,
        val tempPassword: String?
    )

    data class ResetPinBody(
        val pinCode: String,
        val tempPassword: String
    )

    data class RequestBody(
        val email: String? = null,
        val phoneNumber: String? = null,
        val preferVoice: Boolean = false
    )

    data class ConfirmationBody(val email: String? = null, val phone: String? = null, val code: String)

    /** Whether an account has the confirmed e-mail or phone, and the temporary password for the PIN step. */
    data class ConfirmationResponse(val userExists: Boolean, val tempPassword: String?)
}
