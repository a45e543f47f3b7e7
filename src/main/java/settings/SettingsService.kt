/*
 * Retrofit endpoint that fetches the operator's settings with a GET to settings.
 */
package settings

import details.ParkingZoneDetails
import io.parking.core.data.api.ApiResponse
import io.reactivex.Single
import retrofit2.http.GET

interface SettingsService {
    @GET("settings")
    fun getSettings(): Single<ApiResponse<ParkingZoneDetails>>
}
