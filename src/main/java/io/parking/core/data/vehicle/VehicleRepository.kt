package io.parking.core.data.vehicle

import androidx.lifecycle.LiveData
import io.parking.core.data.Resource
import io.parking.core.data.asResource
import javax.inject.Inject

class VehicleRepository @Inject constructor(private val vehicleService: VehicleService) {

    fun getAll(): LiveData<Resource<List<Vehicle>>> = vehicleService.getAll().asResource()

    fun add(nickname: String?, licensePlateNumber: String, jurisdiction: Vehicle.Jurisdiction): LiveData<Resource<Vehicle>> =
        vehicleService.add(VehicleService.VehicleBody(nickname, licensePlateNumber, jurisdiction)).asResource()

    fun update(id: Long, nickname: String?, licensePlateNumber: String, jurisdiction: Vehicle.Jurisdiction): LiveData<Resource<Vehicle>> =
        vehicleService.update(id, VehicleService.VehicleBody(nickname, licensePlateNumber, jurisdiction)).asResource()

    fun delete(id: Long): LiveData<Resource<Vehicle>> = vehicleService.delete(id).asResource()
}
