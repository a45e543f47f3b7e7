package settings

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import io.parking.core.data.Resource
import javax.inject.Inject
import javax.inject.Singleton

/**
 * The operator's settings. The service serves none, so they are the app's own defaults.
 */
@Singleton
class SettingsRepository @Inject constructor() {
    private val settings = ParkingZoneDetails()

    fun currentSettings(): ParkingZoneDetails = settings

    fun loadZoneDetails(force: Boolean): LiveData<Resource<ParkingZoneDetails>> =
        MutableLiveData(Resource.success(settings))
}
