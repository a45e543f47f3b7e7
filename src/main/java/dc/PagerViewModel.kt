package dc

import androidx.lifecycle.LiveData
import androidx.lifecycle.toLiveData
import details.DetailsRepository
import details.ParkingZoneDetails
import io.parking.core.data.Resource
import io.parking.core.data.auth.AuthClient
import javax.inject.Inject

/**
 * The main screen's state: the account's details, which decide the pages, and whether the user is
 * still signed in.
 */
class PagerViewModel @Inject constructor(
    private val detailsRepository: DetailsRepository,
    private val authClient: AuthClient
) {
    private val accountData: LiveData<Resource<ParkingZoneDetails>> by lazy { detailsRepository.getDetails() }

    fun accountData(): LiveData<Resource<ParkingZoneDetails>> = accountData

    /** Emits whether a user is signed in (false once the tokens are gone). */
    fun isLoggedIn(): LiveData<Boolean> = authClient.isLoggedIn().toLiveData()

    /** Tells [callback] whether the loaded details give premium access, the layout with the map page. */
    fun observeSessionChecked(callback: (isPremium: Boolean) -> Unit) {
        callback(accountData.value?.data?.isPremium() == true)
    }
}
