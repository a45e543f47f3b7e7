package io.parking.core.data.termsconditions

import androidx.lifecycle.LiveData
import io.parking.core.data.api.ApiResponse
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

/**
 * The current legal documents and the signed-in user's acceptance of them.
 */
interface TermsAndConditionsService {

    @GET("terms")
    fun getAll(): LiveData<ApiResponse<List<TermsAndConditions>>>

    @POST("terms/acceptance")
    fun accept(@Body body: AcceptanceBody): Single<ApiResponse<Void>>

    /** The documents accepted (or declined); no ids stand for all current ones. */
    data class AcceptanceBody(val accepted: Boolean, val ids: List<String>? = null)
}
