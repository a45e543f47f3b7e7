/*
 * Wraps VehicleService for listing, adding, updating and deleting the user's vehicles, turning
 * each Single into a LiveData of Resource. getAll is a MediatorLiveData that starts a fresh
 * request whenever it gains an active observer and passes on that request's states.
 */
package io.parking.core.data.vehicle

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.asResource
import javax.inject.Inject

class VehicleRepository @Inject constructor(private val vehicleService: VehicleService) {

    /**
     * Loads again each time it becomes observed, so a list shown again has the vehicles added or
     * removed meanwhile.
     */
    fun getAll(): LiveData<Resource<List<Vehicle>>> = object : MediatorLiveData<Resource<List<Vehicle>>>() {
        override fun onActive() {
            super.onActive()
            // A new request is made on each activation.
            val load = vehicleService.getAll().asResource()
            addSource(load) {
                value = it
                // The source is detached after its first state other than LOADING, so each request
                // delivers at most one final result here.
                if (it.status != Status.LOADING) removeSource(load)
            }
        }
    }

    fun add(nickname: String?, licensePlateNumber: String, jurisdiction: Vehicle.Jurisdiction): LiveData<Resource<Vehicle>> =
        vehicleService.add(VehicleService.VehicleBody(nickname, licensePlateNumber, jurisdiction)).asResource()

    fun update(id: Long, nickname: String?, licensePlateNumber: String, jurisdiction: Vehicle.Jurisdiction): LiveData<Resource<Vehicle>> =
        vehicleService.update(id, VehicleService.VehicleBody(nickname, licensePlateNumber, jurisdiction)).asResource()

    fun delete(id: Long): LiveData<Resource<Vehicle>> = vehicleService.delete(id).asResource()
}
