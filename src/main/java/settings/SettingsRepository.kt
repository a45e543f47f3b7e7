package settings

import androidx.lifecycle.LiveData
import io.parking.core.data.Resource
import io.parking.core.data.asResource
import javax.inject.Inject
import javax.inject.Named
import retrofit2.Retrofit

class SettingsRepository @Inject constructor(@Named("authorized") retrofit: Retrofit) {
    private val service = retrofit.create(SettingsService::class.java)

    fun getSettings(): LiveData<Resource<ParkingZoneDetails>> = service.getSettings().asResource()
}
