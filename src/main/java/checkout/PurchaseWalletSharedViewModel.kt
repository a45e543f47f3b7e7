package checkout

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.parking.core.data.space.Space
import io.parking.core.data.vehicle.Vehicle
import io.parking.core.data.zone.Zone
import javax.inject.Inject

/** The parking that a wallet is being bought for, and whether the purchase failed; scoped to the activity. */
class PurchaseWalletSharedViewModel @Inject constructor() : ViewModel() {
    val failedState = MutableLiveData<Boolean>()
    var zone: Zone? = null
    var space: Space? = null
    var vehicle: Vehicle? = null
    var skipReceipt: Boolean? = null
}
