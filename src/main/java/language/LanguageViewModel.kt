/*
 * Exposes the settings LiveData whose ParkingZoneDetails supply the language list, and a
 * selectedLanguage property that reads from and writes to the user settings repository on every
 * access, with no copy kept here.
 */
package language

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import io.parking.core.data.Resource
import io.parking.core.data.usersettings.UserSettingsRepository
import javax.inject.Inject
import details.ParkingZoneDetails
import settings.SettingsRepository

class LanguageViewModel @Inject constructor(
    private val userSettingsRepository: UserSettingsRepository,
    settingsRepository: SettingsRepository
) : ViewModel() {

    /**
     * Requested once, when the view model is constructed.
     */
    val languages: LiveData<Resource<ParkingZoneDetails>> = settingsRepository.getSettings()

    var selectedLanguage: String
        get() {
            return userSettingsRepository.getSelectedLanguage()
        }
        set(value) {
            userSettingsRepository.setSelectedLanguage(value)
        }

}
