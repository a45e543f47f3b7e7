/*
 * Builds DetailsService from the Retrofit named "authorized" and exposes its getDetails call,
 * wrapped as LiveData of a Resource.
 */
package details

import androidx.lifecycle.LiveData
import io.parking.core.data.Resource
import io.parking.core.data.asResource
import retrofit2.Retrofit
import javax.inject.Inject
import javax.inject.Named

class DetailsRepository @Inject constructor(@Named("authorized") retrofit: Retrofit) {
    private val service = retrofit.create(DetailsService::class.java)

    fun getDetails(): LiveData<Resource<ParkingZoneDetails>> = service.getDetails().asResource()
}
