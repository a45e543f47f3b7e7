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
import androidx.lifecycle.MutableLiveData
import javax.inject.Singleton

/**
 * The operator's settings. The service serves none, so they are the app's own defaults.
 */
@Singleton
class SettingsRepository @Inject constructor() {
    // area: cards
    /** The operator's settings: whether the card form asks for a billing address. */
    data class Settings(val config: Config = Config()) {
        data class Config(val isAddressRequired: Boolean = false)
    }

    private val cardSettings = Settings()

    fun getSettings(): Settings = cardSettings

    fun loadSettings(force: Boolean): LiveData<Resource<Settings>> = MutableLiveData(Resource.success(cardSettings))
    private val settings = ParkingZoneDetails()

    fun currentSettings(): ParkingZoneDetails = settings

    fun loadZoneDetails(force: Boolean): LiveData<Resource<ParkingZoneDetails>> =
        MutableLiveData(Resource.success(settings))
}
