package app.nearby

import android.content.Context
import android.location.Location
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import app.maplegend.ChargingStation
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.mapbox.geojson.Feature
import com.mapbox.geojson.Point
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.CameraState
import com.mapbox.maps.MapboxMap
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource
import com.passportparking.mobile.parkomaha.R
import details.DetailsRepository
import details.ParkingZoneDetails
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.zone.Zone
import io.parking.core.data.zone.ZoneRepository
import javax.inject.Inject
import javax.inject.Singleton

/**
 * The find-parking map tab's state, shared by the map, the nearby-zones sheet and the zone sheet:
 * the device's location state, the zones searched (near a point or by number), the selected zone,
 * the sheets' states and the account's map details.
 */
@Singleton
class FindParkingViewModel @Inject constructor(
    private val zoneRepository: ZoneRepository,
    private val detailsRepository: DetailsRepository
) : ViewModel() {

    enum class SheetEvent {
        NEARBY_ZONES_BOTTOM_SHEET_CONTAINER_VIEW_LOADED,
        SHOW_NEARBY_ZONES_BOTTOM_SHEET,
        SHOW_ZONE_DETAILS_BOTTOM_SHEET,
        SHOW_POI_DETAILS_BOTTOM_SHEET
    }

    enum class LocationSource { PERMISSION, SERVICES }

    /** A zone search: near a point, or by zone number. */
    private sealed class ZoneQuery {
        class Near(val lat: Double, val lng: Double, val radius: Int?) : ZoneQuery()
        class Number(val number: String) : ZoneQuery()
    }

    private val query = MutableLiveData<ZoneQuery>()

    /** The zones of the last search; a zone number that no zone has gives an empty list. */
    val zonesResource: LiveData<Resource<List<Zone>>> = Transformations.switchMap(query) { zoneQuery ->
        when (zoneQuery) {
            is ZoneQuery.Near -> zoneRepository.getZonesNear(zoneQuery.lat, zoneQuery.lng, zoneQuery.radius)
            is ZoneQuery.Number -> Transformations.map(zoneRepository.getZonesByNumber(zoneQuery.number)) {
                if (it.status == Status.ERROR && it.error?.errorCode == 404) Resource.success(emptyList()) else it
            }
        }
    }

    val hasPermission = MutableLiveData<Boolean>()
    val servicesEnabled = MutableLiveData<Boolean>()
    val locationEnabled = MediatorLiveData<Boolean>().apply {
        val update = { _: Boolean? -> value = hasPermission.value == true && servicesEnabled.value == true }
        addSource(hasPermission, update)
        addSource(servicesEnabled, update)
    }
    val locationServicesEnabled: LiveData<Boolean> = locationEnabled

    /** The point that the map centres on and searches near: the device's location or a zone's. */
    private val cameraCenter = object : MutableLiveData<Location>() {
        override fun setValue(value: Location?) {
            super.setValue(value)
            value?.let { searchNearby(it) }
        }
    }
    val userLocation: LiveData<Location> = cameraCenter
    private val center = MediatorLiveData<Point>().apply {
        addSource(cameraCenter) { if (it != null) value = Point.fromLngLat(it.longitude, it.latitude) }
    }
    private val searchRadius = MutableLiveData<Int>()

    val searchMode = MutableLiveData<NearbyZonesFragment.SearchMode>()
    val editorAction = MutableLiveData<Int>()
    private val loading = MutableLiveData<Boolean>()

    private val selectedZone = MutableLiveData<Zone?>()
    private val selectedFeature = MutableLiveData<Feature?>()
    private val selectedPoint = MutableLiveData<Point>()
    private val sheetEvent = MutableLiveData<SheetEvent?>()
    private val showButton = MutableLiveData<Boolean>()

    /** The nearby-zones sheet's BottomSheetBehavior state, and whether it is hidden. */
    val bottomSheetState = MutableLiveData<Int>()
    val sheetHidden = MutableLiveData<Boolean>()
    private val zoneDetailSheetState = MutableLiveData<Int?>()
    private var bottomSheetPeekHeight = 0
    private var bottomSheetHeight = 0
    private var zoneDetailsShown = false

    private var cameraState: CameraState? = null
    private var cameraFollowing = true

    private val details: LiveData<Resource<ParkingZoneDetails>> by lazy { detailsRepository.getDetails() }
    private var saved = false
    private var rateText: String? = null
    private var metered = false
    private var subtitle: String? = null
    private var poiSource: GeoJsonSource? = null
    private var hasCharging: Boolean? = null
    private var chargingStations: List<ChargingStation> = emptyList()
    private var legendItems: List<ChargingStation> = emptyList()

    fun setState(enabled: Boolean, source: LocationSource) {
        when (source) {
            LocationSource.PERMISSION -> hasPermission.value = enabled
            LocationSource.SERVICES -> servicesEnabled.value = enabled
        }
    }

    fun getLocationEnabled(): LiveData<Boolean> = locationEnabled

    /** Whether the location is on (null until known), as LocationSettingsHelper.checkThenRun checks before parking starts. */
    fun isLocationEnabled(): Boolean? = locationEnabled.value

    fun cameraCenter(): MutableLiveData<Location> = cameraCenter

    fun centerLive(): LiveData<Point> = center

    fun locationFromCoordinates(lat: Double, lng: Double) = Location("").apply {
        latitude = lat
        longitude = lng
    }

    fun searchRadius(): MutableLiveData<Int> = searchRadius

    /** Searches the zones near [location], within the map's visible radius once it is known. */
    fun searchNearby(location: Location?) {
        location ?: return
        showButton.value = false
        query.value = ZoneQuery.Near(location.latitude, location.longitude, searchRadius.value)
    }

    /** Digits typed in the sheet: the zones with that number, or the nearby zones again when it is empty. */
    fun searchByZoneNumber(number: String) {
        if (number.isEmpty()) {
            cancelSearch()
            return
        }
        searchMode.value = NearbyZonesFragment.SearchMode.SEARCH
        query.value = ZoneQuery.Number(number)
    }

    fun setSearchQuery(text: String) = searchByZoneNumber(text)

    /** Back to the zones near the last location. */
    fun cancelSearch() {
        searchMode.value = NearbyZonesFragment.SearchMode.FILTER
        searchNearby(cameraCenter.value)
    }

    /** A chosen address: the map centres on it and shows the zones near it. */
    fun setSearchPoint(point: Point) {
        cameraCenter.value = locationFromCoordinates(point.latitude(), point.longitude())
    }

    fun setLoading(isLoading: Boolean) {
        loading.value = isLoading
    }

    fun isInputTextOnly() = true

    fun getLocationTypeName(context: Context): String = context.getString(R.string.location_type_zone)

    fun getZoneLabel(context: Context): String = context.getString(R.string.zone_label)

    /** A distance in metres, as metres below a kilometre and kilometres above. */
    fun formatDistance(context: Context, metres: Float): String =
        if (metres < 1000) context.getString(R.string.distance_metres, metres.toInt())
        else context.getString(R.string.distance_kilometres, metres / 1000)

    fun isOpenStatusEnabled() = true

    // Selection

    /** Selects the zone with [id] among the zones found. */
    fun setSearchedZone(id: Long) {
        selectedZone.value = zonesResource.value?.data?.firstOrNull { it.id == id }
    }

    fun selectedZone(): Zone? = selectedZone.value

    fun getSelectedZone(): LiveData<Zone?> = selectedZone

    fun selectedZoneLive(): LiveData<Zone?> = selectedZone

    fun setSelectedFeature(feature: Feature?) {
        selectedFeature.value = feature
    }

    fun selectedFeature(): Feature? = selectedFeature.value

    fun featureLive(): LiveData<Feature?> = selectedFeature

    fun getSelectedPoint(): MutableLiveData<Point> = selectedPoint

    fun getZone(id: Long): LiveData<Resource<Zone?>> = Transformations.map(zoneRepository.getZoneById(id)) { it }

    // Sheets

    fun setSheetEvent(event: SheetEvent) {
        sheetEvent.value = event
    }

    fun sendSheetEvent(event: SheetEvent) = setSheetEvent(event)

    fun sheetEventLive(): LiveData<SheetEvent?> = sheetEvent

    fun setSheetState(state: Int) {
        bottomSheetState.value = state
    }

    fun setBottomSheetState(state: Int) = setSheetState(state)

    fun collapseBottomSheet(state: Int) = setSheetState(state)

    fun setNearbyZonesSheetState(state: Int) = setSheetState(state)

    fun setSheetHidden(hidden: Boolean) {
        sheetHidden.value = hidden
    }

    /** While the zone sheet shows, the nearby-zones sheet is hidden. */
    fun setZoneDetailsShown(shown: Boolean) {
        zoneDetailsShown = shown
        if (shown) setSheetState(BottomSheetBehavior.STATE_HIDDEN)
    }

    fun getZoneDetailSheetState(): LiveData<Int?> = zoneDetailSheetState

    fun setZoneDetailSheetState(state: Int) {
        zoneDetailSheetState.value = state
    }

    fun setBottomSheetPeekHeight(height: Int) {
        bottomSheetPeekHeight = height
    }

    fun setBottomSheetHeight(height: Int) {
        bottomSheetHeight = height
    }

    fun sheetHeight() = bottomSheetHeight

    fun showButtonLive(): LiveData<Boolean> = showButton

    // Camera

    fun cameraState() = cameraState

    fun setCameraState(state: CameraState) {
        cameraState = state
    }

    fun setCameraFollowing(following: Boolean) {
        cameraFollowing = following
    }

    /** Back to the last location (or where the map is), at street zoom. */
    fun resetCamera(map: MapboxMap) {
        val center = cameraCenter.value?.let { Point.fromLngLat(it.longitude, it.latitude) } ?: map.cameraState.center
        map.setCamera(CameraOptions.Builder().center(center).zoom(DEFAULT_ZOOM).build())
    }

    /** A drag of the map: the user may search the new area. */
    fun onMapMoveStarted() {
        showButton.value = true
    }

    fun setMapMoveEnd(block: () -> Unit) {
        block()
    }

    /** The camera that opens a cluster tapped at [point]: centred there, two zoom levels closer. */
    fun clusterCamera(point: Point, state: CameraState): Pair<CameraOptions, Long> =
        CameraOptions.Builder().center(point).zoom(state.zoom + 2).bearing(state.bearing).pitch(state.pitch).build() to CLUSTER_FLIGHT_MS

    // Account details

    fun detailsLive(): LiveData<Resource<ParkingZoneDetails>> = details

    fun setSaved(value: Boolean) {
        saved = value
    }

    fun setRateText(text: String) {
        rateText = text
    }

    fun setMetered(value: Boolean) {
        metered = value
    }

    fun setSubtitle(text: String) {
        subtitle = text
    }

    fun poiSource() = poiSource

    fun setPoiSource(source: GeoJsonSource) {
        poiSource = source
    }

    fun hasCharging() = hasCharging

    fun setHasCharging(value: Boolean) {
        hasCharging = value
    }

    fun setChargingStations(stations: List<ChargingStation>) {
        chargingStations = stations
    }

    fun setLegendItems(items: List<ChargingStation>) {
        legendItems = items
    }

    /** The legend's pins: the availability pins, then the charging stations. */
    fun getLegendPins(): List<ChargingStation> = legendItems + chargingStations

    fun getPinColors(): Map<String, Int> = emptyMap()

    private companion object {
        const val DEFAULT_ZOOM = 16.0
        const val CLUSTER_FLIGHT_MS = 1000L
    }
}
