/*
 * Retrofit call that fetches the parking zone details as a Single.
 */
package details

import io.parking.core.data.api.ApiResponse
import io.reactivex.Single
import retrofit2.http.GET

interface DetailsService {
    @GET("details")
    fun getDetails(): Single<ApiResponse<ParkingZoneDetails>>
}
