package app.vehicles

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.jurisdictions.JurisdictionSearchController
import io.parking.core.data.Resource
import io.parking.core.data.vehicle.Vehicle
import io.parking.core.data.vehicle.VehicleRepository
import javax.inject.Inject

/** One vehicle being added or edited: where it is registered, and saving or deleting it. */
class VehicleViewModel @Inject constructor(private val repository: VehicleRepository) : ViewModel() {
    private val jurisdiction = MutableLiveData<Vehicle.Jurisdiction>()

    fun selectedJurisdiction(): LiveData<Vehicle.Jurisdiction> = jurisdiction

    fun setJurisdiction(selected: Vehicle.Jurisdiction) {
        jurisdiction.value = selected
    }

    /** Adds the vehicle, or updates the one with [id]. */
    fun save(id: Long?, nickname: String?, plate: String): LiveData<Resource<Vehicle>> {
        val region = jurisdiction.value ?: Vehicle.Jurisdiction(null, null)
        return if (id == null) repository.add(nickname, plate, region) else repository.update(id, nickname, plate, region)
    }

    fun delete(id: Long): LiveData<Resource<Vehicle>> = repository.delete(id)

    /** A state or province chosen in the jurisdiction search (the card form's address). */
    fun setJurisdiction(selected: JurisdictionSearchController.Jurisdiction) =
        setJurisdiction(Vehicle.Jurisdiction(selected.name, selected.countryCode))
}
