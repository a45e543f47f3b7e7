/*
 * Fetches the operator's settings through the retrofit service and keeps the last data received in
 * memory, for synchronous reads. Each load method goes through getSettings, so each call starts
 * the same request.
 */
package settings

import details.ParkingZoneDetails
import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import io.parking.core.data.Resource
import io.parking.core.data.asResource
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import retrofit2.Retrofit

/**
 * The operator's settings from the server; the last ones loaded (or the app's defaults) are the current ones.
 */
@Singleton
class SettingsRepository @Inject constructor(@Named("authorized") retrofit: Retrofit) {
    private val service = retrofit.create(SettingsService::class.java)
    /**
     * Replaced whenever a resource carries data, whatever its status.
     */
    private var settings = ParkingZoneDetails()

    fun getSettings(): LiveData<Resource<ParkingZoneDetails>> =
        Transformations.map(service.getSettings().asResource()) { resource ->
            resource.also { it.data?.let { loaded -> settings = loaded } }
        }

    /**
     * Gives the defaults until getSettings has delivered data. It starts no request.
     */
    fun currentSettings(): ParkingZoneDetails = settings

    fun loadSettings(force: Boolean): LiveData<Resource<ParkingZoneDetails>> = getSettings()

    fun loadZoneDetails(force: Boolean): LiveData<Resource<ParkingZoneDetails>> = getSettings()
}
