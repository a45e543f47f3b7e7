/*
 * Turns a zone id into a zone lookup. setZoneId posts the id, and switchMap replaces whatever
 * LiveData it was following with repository.getZoneById(id), so observers of getZoneResource only
 * see the zone for the latest id.
 */
package zone

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import io.parking.core.data.AbsentLiveData
import io.parking.core.data.Resource
import io.parking.core.data.zone.Zone
import io.parking.core.data.zone.ZoneRepository
import javax.inject.Inject

/**
 * Locates zone data and tracks active zone.
 */
class ZoneDetailViewModel @Inject constructor(repository: ZoneRepository) : ViewModel() {

    private val zoneId = MutableLiveData<Long>()
    private val zoneResource: LiveData<Resource<Zone>>

    init {
        zoneResource = Transformations.switchMap(zoneId) { id ->
            if (id == null) {
                // A null id is mapped to an absent source.
                AbsentLiveData.create()

            } else {
                repository.getZoneById(id)

            }
        }

    }

    fun getZoneResource(): LiveData<Resource<Zone>> = zoneResource

    fun setZoneId(id: Long) {
        // postValue dispatches on the main thread later; if several ids are posted before that
        // dispatch, only the last one is kept.
        zoneId.postValue(id)

    }
}
