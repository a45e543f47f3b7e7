package io.parking.core.data.version

import androidx.lifecycle.LiveData
import io.parking.core.data.api.ApiResponse
import retrofit2.http.GET

/** The oldest app version that the service still serves; older ones must be updated first. */
interface AppVersionService {

    @GET("app/version")
    fun minimumVersion(): LiveData<ApiResponse<AppVersion>>

    data class AppVersion(val minimumVersion: String)
}
