/*
 * Holds a selected vehicle id and a Boolean LiveEvent that VehicleListController observes.
 */
package vehicles

import androidx.lifecycle.ViewModel
import javax.inject.Inject
import util.LiveEvent

class VehicleSharedViewModel @Inject constructor() : ViewModel() {
    var selectedVehicleId: Long? = null
    val events = LiveEvent<Boolean>()
}
