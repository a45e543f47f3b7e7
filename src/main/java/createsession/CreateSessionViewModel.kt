package createsession

import android.app.Activity
import android.content.Context
import android.location.Location
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import com.passportparking.mobile.parkomaha.R
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.quote.Quote
import io.parking.core.data.quote.QuoteRepository
import io.parking.core.data.vehicle.VehicleRepository
import org.threeten.bp.OffsetDateTime
import io.parking.core.data.rate.Rate
import io.parking.core.data.session.Session
import io.parking.core.data.vehicle.Vehicle
import io.parking.core.data.zone.Zone
import io.parking.core.data.zone.ZoneRepository
import util.LiveEvent
import javax.inject.Inject

/**
 * The create-session screen's state: the zone entered (by number, by location, or passed in from
 * find-parking), the several zones sharing a number, the zone's rate, and the quote to pay.
 */
class CreateSessionViewModel @Inject constructor(
    private val zoneRepository: ZoneRepository,
    private val vehicleRepository: VehicleRepository,
    private val quoteRepository: QuoteRepository
) : ViewModel() {

    val state = MutableLiveData(CreateSessionState())

    /** Each duration picked, for the rate picker's hint. */
    val durationUpdates = MutableLiveData<Long?>()
    private var ratePickerHintShown = false
    private var location: Location? = null
    private var preloadZoneId: Long? = null
    private var parkingSessionId: Long? = null

    /** The zone id to park under, raised by [confirmParking]; the screen goes on to the checkout. */
    val confirmEvents = LiveEvent<Long>()

    /** Raised by [navigateBack]: the screen pops itself. */
    val backEvents = LiveEvent<Boolean>()

    fun stateLiveData(): LiveData<CreateSessionState> = state

    private fun current(): CreateSessionState = state.value ?: CreateSessionState()

    private fun <T> LiveData<Resource<T>>.once(block: (Resource<T>) -> Unit) {
        observeForever(object : Observer<Resource<T>> {
            override fun onChanged(value: Resource<T>) {
                if (value.status == Status.LOADING) return
                removeObserver(this)
                block(value)
            }
        })
    }

    fun hasZone(): Boolean = current().zone() != null

    /** "near you" once a fix is known, else an empty phrase. */
    fun locationPhrase(activity: Activity): String =
        if (location != null) activity.getString(R.string.zone_location_phrase_nearby) else ""

    fun updateLocation(location: Location?) {
        this.location = location
        state.value = current().copy(isLocationEnabled = location != null)
    }

    /** The zones near the fix fill the picker's nearby list. */
    fun findZoneAt(location: Location) {
        zoneRepository.getZonesNear(location.latitude, location.longitude).once {
            state.value = current().copy(nearbyZones = it.data.orEmpty())
        }
    }

    /** A typed number: none found is an error, one is selected, several ask which one. */
    fun submitZoneNumber(number: String) {
        zoneRepository.getZonesByNumber(number).once {
            val zones = it.data.orEmpty()
            when {
                zones.isEmpty() -> state.value = current().copy(error = R.string.error_zone_does_not_exist, zones = emptyList())
                zones.size == 1 -> selectZone(zones.first())
                else -> state.value = current().copy(zones = ArrayList(zones), error = null)
            }
        }
    }

    fun createSessionForZone(zone: Zone) = selectZone(zone)

    fun clearZoneSelection() {
        state.value = current().copy(zones = emptyList())
    }

    /** A closed zone ends the flow; for an open one the vehicle is chosen (the user's first), then its rate is loaded. */
    fun selectZone(zone: Zone) {
        if (!zone.isOpen) {
            state.value = current().copy(zone = zone, zones = emptyList(), closedReason = CreateSessionState.ClosedReason.ZONE_IS_CLOSED)
            return
        }
        state.value = current().copy(zone = zone, zones = emptyList(), error = null, closedReason = null, zoneLoaded = true)
        vehicleRepository.getAll().once { vehicles ->
            state.value = current().copy(vehicle = current().vehicle() ?: vehicles.data.orEmpty().firstOrNull())
            zoneRepository.getRate(zone.id).once {
                state.value = current().copy(rate = it.data)
            }
        }
    }

    /** A new duration asks for a new quote. */
    fun setDuration(minutes: Long) {
        state.value = current().copy(durationMinutes = minutes)
        durationUpdates.value = minutes
        requestQuote()
    }

    /** The rate picker's hint is shown once, at the first duration picked. */
    fun shouldShowRatePickerHint(duration: Long, isRatePickerV3: Boolean): Boolean =
        !ratePickerHintShown.also { ratePickerHintShown = true }

    /** The duration is settled: its quote goes on to checkout. */
    fun confirmDuration() = confirmParking()

    /** A zone fixed for this screen is not shown again on the duration step. */
    fun shouldHideZone(): Boolean = current().isZoneLocked()

    private fun requestQuote() {
        val zone = current().zone() ?: return
        val minutes = current().durationMinutes ?: return
        quoteRepository.requestQuote(OffsetDateTime.now(), minutes, zone.id, current().vehicle()?.id, null).once {
            if (it.status == Status.SUCCESS && current().durationMinutes == minutes) {
                state.value = current().copy(quote = it.data, error = null)
            } else if (it.status == Status.ERROR) {
                state.value = current().copy(error = R.string.error_quote_bad_request)
            }
        }
    }

    fun preloadZone(zoneId: Long) {
        preloadZoneId = zoneId
    }

    fun startPreload() {
        preloadZoneId?.let { id ->
            zoneRepository.getZoneById(id).once { resource ->
                resource.data?.let { selectZone(it) }
                    ?: run { state.value = current().copy(error = R.string.error_zone_does_not_exist) }
            }
        }
    }

    /** Without a zone of its own the screen asks for one. */
    fun applyBundleZone() {
        state.value = current().copy(showEnterZone = true)
    }

    /** Started for a given zone, a closed zone finishes the screen instead of going back. */
    fun shouldFinish(): Boolean = preloadZoneId != null

    /** Back to entering a zone, saying why. */
    fun navigateBack() {
        state.value = CreateSessionState(showEnterZone = true, error = R.string.error_zone_closed)
        backEvents.value = true
    }

    fun refreshSpaceRate(space: Session.Space) = current().zone()?.let { selectZone(it) }

    fun refreshVehicleRate(vehicle: Vehicle) = current().zone()?.let { selectZone(it) }

    fun walletPaymentLabel(context: Context): String = context.getString(R.string.wallet_payment_label)

    fun startParking(sessionId: Long) {
        parkingSessionId = sessionId
    }

    fun confirmParking() {
        current().zone()?.let { confirmEvents.value = it.id }
    }

    data class CreateSessionState(
        val zone: Zone? = null,
        private val zones: List<Zone> = emptyList(),
        val rate: Rate? = null,
        val quote: Quote? = null,
        val space: Session.Space? = null,
        val vehicle: Vehicle? = null,
        private val nearbyZones: List<Zone>? = null,
        private val recentZones: List<Zone>? = null,
        private val isLocationEnabled: Boolean = false,
        private val showEnterZone: Boolean = false,
        private val zoneLoaded: Boolean = false,
        private val isZoneLocked: Boolean = false,
        private val isParkHidden: Boolean = false,
        private val closedReason: ClosedReason? = null,
        val error: Int? = null,
        val durationMinutes: Long? = null,
        val isRestored: Boolean = false,
        val zoneRules: ZoneRules? = null
    ) {
        enum class ClosedReason { ZONE_IS_CLOSED }

        fun zone(): Zone? = zone
        fun zones(): List<Zone> = zones
        fun rate(): Rate? = rate
        fun quote(): Quote? = quote
        fun space(): Session.Space? = space
        fun vehicle(): Vehicle? = vehicle
        fun nearbyZones(): List<Zone>? = nearbyZones
        fun recentZones(): List<Zone>? = recentZones
        fun isLocationEnabled(): Boolean = isLocationEnabled
        fun showEnterZone(): Boolean = showEnterZone
        fun zoneLoaded(): Boolean = zoneLoaded
        fun isZoneLocked(): Boolean = isZoneLocked
        fun isParkHidden(): Boolean = isParkHidden
        fun hasZone(): Boolean = zone != null
        fun closedReason(): ClosedReason? = closedReason
        fun zoneDetails(): ZoneDetails? = zone?.let { ZoneDetails(it, rate) }
    }

    /** The zone's rules: shortcuts of [excludedSources] are not offered. */
    class ZoneRules(val excludedSources: List<String?>)

    /** What the zone and its rate say about parking there. */
    class ZoneDetails(private val zone: Zone, private val rate: Rate?) {
        val isEnabled: Boolean? get() = zone.settings.parkingEnabled
        val isNearbyEnabled: Boolean get() = true

        fun parkingRate(): ParkingRate? = rate?.let { ParkingRate(it) }
        fun rateInfo(): RateInfo = RateInfo(zone)

        class ParkingRate(private val rate: Rate) {
            /** Free when no duration costs anything. */
            val isFree: Boolean
                get() = rate.increments?.rates.orEmpty().all { it.fees.parkingFee == 0F } &&
                    rate.shortcuts.orEmpty().all { it.parkingFee == 0F }
        }

        class RateInfo(private val zone: Zone) {
            fun hasNumericZones(): Boolean? = zone.number.all { it.isDigit() }
        }
    }
}
