/*
 * Holds the repository's vehicles LiveData; refresh replaces it with a new getAll result, so
 * observers must attach to the new instance.
 */
package vehicles

import androidx.lifecycle.ViewModel
import io.parking.core.data.vehicle.VehicleRepository
import javax.inject.Inject

class VehicleListViewModel @Inject constructor(private val repository: VehicleRepository) : ViewModel() {

    var vehicles = repository.getAll()
        private set

    fun refresh() {
        vehicles = repository.getAll()
    }
}
