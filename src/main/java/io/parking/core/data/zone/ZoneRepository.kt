/*
 * Turns ZoneService calls for finding zones and reading a zone's rate into LiveData of Resource
 * with asResource. Zones are found near a point, by number or by id.
 */
package io.parking.core.data.zone

import androidx.lifecycle.LiveData
import io.parking.core.data.Resource
import io.parking.core.data.asResource
import io.parking.core.data.rate.Rate
import javax.inject.Inject

class ZoneRepository @Inject constructor(private val zoneService: ZoneService) {

    fun getZonesNear(lat: Double, lng: Double, radius: Int? = null): LiveData<Resource<List<Zone>>> =
        zoneService.getZonesNear(lat, lng, radius).asResource()

    /**
     * Returns a list because one number can match more than one zone.
     */
    fun getZonesByNumber(number: String): LiveData<Resource<List<Zone>>> =
        zoneService.getZonesByNumber(number).asResource()

    fun getZoneById(id: Long): LiveData<Resource<Zone>> = zoneService.getZone(id).asResource()

    fun getRate(zoneId: Long): LiveData<Resource<Rate>> = zoneService.getRate(zoneId).asResource()
}
