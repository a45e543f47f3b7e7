/*
 * Shows parking zones and points of interest on a Mapbox map under a bottom sheet, with the map
 * kept in step with FindParkingViewModel LiveData. onViewCreated builds the map view and its
 * listeners, and onActivityCreated then subscribes observers for zones, zone details, selections,
 * center changes, sheet events and location state. When a style is ready, images, sources and
 * layers are built once for that style, and later updates only replace source data. A new center
 * makes the camera fly and the selected layer pulse. When the pulse ends, the feature under that
 * point is copied into the selected source, which highlights it.
 */
package app.nearby

import android.Manifest
import android.animation.Animator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.location.LocationManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.BounceInterpolator
import android.widget.Button
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.lifecycle.Observer
import app.checkout.ConfirmPaymentSharedViewModel
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.mapbox.android.gestures.MoveGestureDetector
import com.mapbox.bindgen.Expected
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.Point
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.ConstrainMode
import com.mapbox.maps.GlyphsRasterizationMode
import com.mapbox.maps.GlyphsRasterizationOptions
import com.mapbox.maps.MapInitOptions
import com.mapbox.maps.MapOptions
import com.mapbox.maps.MapView
import com.mapbox.maps.MapboxMap
import com.mapbox.maps.QueriedFeature
import com.mapbox.maps.QueryFeaturesCallback
import com.mapbox.maps.RenderedQueryGeometry
import com.mapbox.maps.RenderedQueryOptions
import com.mapbox.maps.ResourceOptions
import com.mapbox.maps.Style
import com.mapbox.maps.TileStoreUsageMode
import com.mapbox.maps.applyDefaultParams
import com.mapbox.maps.dsl.cameraOptions
import com.mapbox.maps.toCameraOptions
import com.mapbox.maps.extension.style.expressions.dsl.generated.all
import com.mapbox.maps.extension.style.expressions.dsl.generated.get
import com.mapbox.maps.extension.style.expressions.dsl.generated.literal
import com.mapbox.maps.extension.style.expressions.generated.Expression
import com.mapbox.maps.extension.style.layers.addLayer
import com.mapbox.maps.extension.style.layers.generated.SymbolLayer
import com.mapbox.maps.extension.style.layers.generated.symbolLayer
import com.mapbox.maps.extension.style.layers.getLayerAs
import com.mapbox.maps.extension.style.sources.addSource
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource
import com.mapbox.maps.extension.style.sources.getSource
import com.mapbox.maps.extension.style.sources.getSourceAs
import com.mapbox.maps.plugin.LocationPuck2D
import com.mapbox.maps.plugin.Plugin
import com.mapbox.maps.plugin.animation.MapAnimationOptions.Companion.mapAnimationOptions
import com.mapbox.maps.plugin.animation.flyTo
import com.mapbox.maps.plugin.compass.compass
import com.mapbox.maps.plugin.gestures.OnMoveListener
import com.mapbox.maps.plugin.gestures.addOnMapClickListener
import com.mapbox.maps.plugin.gestures.addOnMoveListener
import com.mapbox.maps.plugin.gestures.gestures
import com.mapbox.maps.plugin.locationcomponent.location
import com.passportparking.mobile.parkomaha.R
import app.ui.binding.FragmentFindParkingBinding
import details.ParkingZoneDetails
import geo.DistanceCalculator
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.reObserve
import io.parking.core.data.toGeoJsonItem
import io.parking.core.data.zone.Zone
import io.parking.core.ui.scenes.pager.PagerActivity
import location.LocationSettingsHelper
import mapview.ParkingMapView
import navigation.MainNavigationEventHandler
import app.location.LocationServicesState
import app.payment.ui.ToolbarFragment
import javax.inject.Inject

class FindParkingFragment : ToolbarFragment() {

    /**
     * Ids for the sources, layers and images used below. Each id must stay unique within one
     * style, and every name passed to iconImage must match a name added through addImage.
     */
    companion object {
        private const val ZONE_SOURCE_ID = "zones"
        private const val SELECTED_SOURCE_ID = "selectedZoneSource"
        private const val POI_SOURCE_ID = "staticPOIs"
        private const val ZONE_LAYER_ID = "zoneLayerId"
        private const val POI_LAYER_ID = "poiLayerId"
        private const val SELECTED_LAYER_ID = "selectedZoneLayer"
        private const val POI_MARKER = "evChargeZone"
        private const val SELECTED_ICON = "selectedZone"

        /**
         * Length of every pulse in milliseconds. When a pulse started by centerOnPoint ends, the
         * zone under the settled center is queried.
         */
        private const val FADE_DURATION = 1000L

        /**
         * Length of the camera flight in centerOnPoint, in milliseconds.
         */
        private const val CAMERA_DURATION = 1000L
    }

    /**
     * Set to false when the user starts dragging the map and set back to true when a fresh style
     * is set up.
     */
    private var cameraFollowing = true

    /**
     * One animator serves every pulse. Each new pulse reconfigures and restarts this same
     * instance, so only one pulse can be running at a time.
     */
    private val locationPulseAnimator = ValueAnimator()
    /**
     * The style the layers were built on. onMapStyleReady compares by identity to tell a new style
     * from one already set up. It is null until the first style is ready.
     */
    private var mapStyleLoaded: Style? = null

    /**
     * Replaced each time showNearbyZonesSheet creates a sheet. Its view is read when the sheet
     * reports that its container view has loaded.
     */
    private var bottomSheetManager: NearbyZonesSheetFragment? = null

    @Inject lateinit var mainNavigationEventHandler: MainNavigationEventHandler

    @Inject lateinit var findParkingViewModel: FindParkingViewModel
    @Inject lateinit var confirmPaymentSharedViewModel: ConfirmPaymentSharedViewModel

    private lateinit var poiMapDelegate: PoiMapDelegate
    private lateinit var findParkingMapDelegate: FindParkingMapDelegate

    private lateinit var fpBinding: FragmentFindParkingBinding

    /**
     * Null until initMap runs, and it stays null if there was no context then. Every map step
     * checks it before use.
     */
    private var mapView: MapView? = null
    private lateinit var fusedLocationClient: FusedLocationProviderClient

    /**
     * Both this button and myLocationFab are looked up inside the nearby-zones sheet view. They
     * stay null until that view loads, and calls made through them before then do nothing.
     */
    private var searchHereButton: Button? = null

    private var myLocationFab: FloatingActionButton? = null

    override fun getControllerName() = "screen_view_find_parking"

    /**
     * Registered as a field initializer, because the Activity Result API needs the launcher
     * registered before the fragment is created. Results go to onPermissionResult.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { grants ->
        onPermissionResult(grants)
    }

    /**
     * The observers are held as fields, so the same instance is passed each time it is registered
     * in onActivityCreated.
     */
    private val zoneObserver = Observer<Zone?> { zone ->
        onZoneSelected(zone)
    }

    private val featureObserver = Observer<Feature?> { feature ->
        onFeatureSelected(feature)
    }

    private val centerObserver = Observer<Point> { point ->
        onCenterChanged(point)
    }

    private val sheetEventObserver = Observer<FindParkingViewModel.SheetEvent?> { sheetEvent ->
        onSheetEvent(sheetEvent)
    }

    private val showButtonObserver = Observer<Boolean> { showButton ->
        onShowButtonChanged(showButton)
    }

    private val zonesResourceObserver = Observer<Resource<List<Zone>>> { resource ->
        onZonesResource(resource)
    }

    private val detailsResourceObserver =
        Observer<Resource<ParkingZoneDetails>> { details ->
            onDetailsResource(details)
        }

    private val locationEnabledObserver = Observer<Boolean> { enabled ->
        onLocationEnabledChanged(enabled)
    }

    /**
     * Sets the layer's icon size to the animator's current Float value. Any exception from the
     * cast or the layer call is ignored, so a failed frame leaves the size as it was.
     */
    private fun applyAnimatedIconSize(layer: SymbolLayer, pulseAnimator: ValueAnimator) {
        try {
            layer.iconSize((pulseAnimator.animatedValue as Float).toDouble())
        } catch (err: Exception) {

        }
    }

    /**
     * Pushes two separate states into the view model: the permission state from
     * LocationServicesState and whether the GPS provider is on. It then reports whether
     * locationEnabled is true. It returns false when there is no context, and a null
     * locationEnabled also counts as false. onStart calls it each time, so settings changed while
     * the screen was away are picked up.
     */
    private fun isLocationReady(): Boolean {
        val ctx = context ?: return false

        val locationManager =
            ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        findParkingViewModel.setState(
            LocationServicesState.getState(ctx),
            FindParkingViewModel.LocationSource.PERMISSION
        )
        findParkingViewModel.setState(
            locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER),
            FindParkingViewModel.LocationSource.SERVICES
        )


        return findParkingViewModel.locationEnabled.value == true
    }

    /**
     * Replaces the selected source's data with "null", which drops the highlighted feature.
     * Nothing happens when there is no style or no selected source yet.
     */
    private fun clearSelectedZone(mapboxMap: MapboxMap) {

        mapboxMap.getStyle()?.getSourceAs<GeoJsonSource>(SELECTED_SOURCE_ID)?.data("null")
    }

    /**
     * Enables the location puck and flies to the device, but only after two checks. Without
     * permission it launches the system request and stops. With services off it opens location
     * settings and stops. Both checks compare against false, so a null state is let through. A fix
     * is posted to the view model's camera center before the camera flies there, and a null
     * location leaves everything unchanged.
     */
    private fun enableLocationPuck(mapView: MapView) {

        val ctx = context ?: return

        if (findParkingViewModel.hasPermission.value == false) {
            permissionLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION))
            return
        }

        if (findParkingViewModel.servicesEnabled.value == false) {
            LocationSettingsHelper.showLocationSettings(ctx)
            return
        }


        val locationDrawable = ContextCompat.getDrawable(ctx, R.drawable.ic_current_location)

        mapView.location.run {
            enabled = true
            locationPuck = LocationPuck2D(
                bearingImage = locationDrawable
            )
        }

        // Asks for one fresh high-accuracy fix, unlike onActivityCreated, which uses the cached
        // last location.
        fusedLocationClient.getCurrentLocation(
            LocationRequest.PRIORITY_HIGH_ACCURACY, CancellationTokenSource().token,
        ).addOnSuccessListener { location ->

            location ?: return@addOnSuccessListener

            // postValue delivers on the main thread after this callback returns, so observers see
            // the new center afterwards.
            findParkingViewModel.cameraCenter().postValue(location)

            mapView.getMapboxMap().flyTo(
                cameraOptions {
                    center(Point.fromLngLat(location.longitude, location.latitude))
                }
            )
        }
    }

    /**
     * Rebinds the my-location button whenever location state changes. Before the sheet view loads,
     * myLocationFab is null and nothing happens.
     */
    private fun onLocationEnabledChanged(enabled: Boolean) {

        myLocationFab?.let { setMyLocationButton(it, enabled) }
    }

    /**
     * A grant of either fine or coarse location counts as permission. A missing key, or false for
     * both, counts as denied. Example: {fine=false, coarse=true} sets the permission state to
     * true.
     */
    private fun onPermissionResult(grants: Map<String, Boolean?>) {

        if (grants[Manifest.permission.ACCESS_FINE_LOCATION] == true || grants[Manifest.permission.ACCESS_COARSE_LOCATION] == true) {
            findParkingViewModel.setState(true, FindParkingViewModel.LocationSource.PERMISSION)
        } else {
            findParkingViewModel.setState(false, FindParkingViewModel.LocationSource.PERMISSION)
        }
    }

    /**
     * A center from the view model clears the current highlight and recenters the camera. It is
     * ignored until the map view exists.
     */
    private fun onCenterChanged(center: Point) {
        mapView?.getMapboxMap()?.let { mapboxMap ->

            onMapCenterMoved(mapboxMap, center)
        }
    }

    /**
     * Only a successful load redraws the zones. Loading and error results leave the map unchanged.
     */
    private fun onZonesResource(resource: Resource<List<Zone>>) {

        if (resource.status == Status.SUCCESS) {
            updateMapZones()
        }
    }

    /**
     * Converts half the sheet height from pixels to degrees of latitude, using the ratio of the
     * visible latitude span to the map's pixel height. Example: a 600 px sheet gives 300 px. On a
     * 1500 px tall map showing 0.015 degrees, the offset is 300 / 1500 × 0.015 = 0.003 degrees.
     */
    private fun computeLatitudeOffset(map: MapboxMap): Double {
        val paddingPx = findParkingViewModel.sheetHeight() / 2.0
        val bounds = map.coordinateBoundsForCamera(map.cameraState.toCameraOptions())
        return paddingPx / map.getSize().height * bounds.latitudeSpan()
    }

    /**
     * Removes this fragment's observers of the active session before acting. As a result, only the
     * first value after each onStart can switch the pager, and only a non-null id switches it.
     */
    private fun onActiveSessionLoaded(sessionId: Long?) {

        confirmPaymentSharedViewModel.activeSessionId().removeObservers(this)

        // The page switch is posted: the pages are started while the pager's fragment transactions
        // run, and the pager can't switch pages then.
        if (sessionId != null) {
            view?.post { (activity as? PagerActivity)?.showPage(PagerActivity.PagerPage.ACTIVE_SESSION) }
        }

    }

    /**
     * On the active-session action, this tracks the tap and switches the pager to the session
     * page. The cast is unchecked, so the host must be a PagerActivity. Every other item goes to
     * the default options handling.
     */
    private fun onToolbarMenuItemClick(item: MenuItem): Boolean {
        return if (item.itemId == R.id.action_active_session_screen) {

            analytics.track("find_parking_parking_session_icon")

            (activity as PagerActivity).showPage(PagerActivity.PagerPage.ACTIVE_SESSION)

            true
        } else {

            super.onOptionsItemSelected(item)
        }
    }

    /**
     * Reads the zone list when called, using an empty list when none has loaded. It then passes
     * the list and the style to onMapStyleReady. The callback form of getStyle waits until a style
     * is loaded, so the handling may run later than this call.
     */
    private fun updateMapZones() {
        mapView?.getMapboxMap()?.let { mapboxMap ->

            val zones = findParkingViewModel.zonesResource.value?.data ?: emptyList()

            mapboxMap.getStyle { style ->
                onMapStyleReady(zones, style)
            }
        }
    }

    private fun onMapStyleReady(mapZones: List<Zone>, style: Style) {

        // Source and layer ids must be unique within a style, so layers are built only on the
        // first call for each style (a new map view or a newly loaded style). Later calls only
        // swap zone data.
        if (mapStyleLoaded !== style) {
            // First load of this style
            mapStyleLoaded = style

            initMapLayers(mapZones, style)

            // On a fresh style, the camera follows again and the button is rebound. Rebinding also
            // enables the puck, which may ask for permission or open settings.
            if (findParkingViewModel.locationEnabled.value == true) {

                setCameraFollowing(true)

                myLocationFab?.let { inFab ->
                    setMyLocationButton( inFab, true )
                }
            }
        } else {

            // Style already loaded -> refresh data

            updateZoneSource( mapZones, style )
            // Without stored POI data there is nothing further to refresh.
            findParkingViewModel.poiSource() ?: return

            refreshStaticPois(style)
        }
    }

    /**
     * Applies a successful details result block by block: camera center, map style, nearby sheet,
     * saved flag, rate text, metered flag, subtitle, POI data, charging flag and charging
     * stations. Any other status is ignored. Each block checks for null data on its own. A missing
     * price range or subtitle leaves the earlier text in the view model.
     */
    private fun onDetailsResource(resource: Resource<ParkingZoneDetails>) {

        if (resource.status == Status.SUCCESS) {

            // The coordinate pair is destructured as latitude, then longitude, and posted as the
            // new camera center.
            resource.data?.getCoordinates()
                ?.also { (lat, lng) -> findParkingViewModel.cameraCenter()
                .postValue(findParkingViewModel.locationFromCoordinates(lat, lng)) }

            // Once a new style loads, the saved camera state is restored, or the camera is reset
            // when none was saved. The new style holds none of the earlier images, sources or
            // layers, so the map is built on it again.
            resource.data?.mapStyleUri()
                ?.also { styleUri ->
                    mapView?.getMapboxMap()?.also { map ->
                        map.loadStyleUri(styleUri) { style ->
                            moveCameraToState(
                                map,
                                style
                            )
                            updateMapZones()
                        }
                    }
                }

            // Each call creates and shows a new sheet fragment, replacing the one already in the
            // container.
            resource.data?.also {
                if (it.showNearbyZones()) {
                    showNearbyZonesSheet()
                }
            }

            resource.data?.also {
                findParkingViewModel.setSaved( it.isSaved() )
            }

            resource.data?.also {
                it.priceRange()?.also { priceRange ->
                   findParkingViewModel.setRateText( priceRange.displayText() )
                }
            }

            resource.data?.also {
                findParkingViewModel.setMetered( it.isMetered() )
            }

            resource.data?.also { data ->
                data.subtitle()?.also {
                    findParkingViewModel.setSubtitle( it )
                }
            }

            resource.data?.also { data ->

                data.poiGeoJson()?.also { geoJson ->

                    mapView?.getMapboxMap()?.getStyle()?.getSourceAs<GeoJsonSource>(POI_SOURCE_ID)?.data(geoJson)

                    // The map's POI source, if it has one, receives the new data first. A fresh
                    // clustered source then replaces the stored one, and updateMapZones adds it to
                    // a map that has none yet.
                    findParkingViewModel.setPoiSource( GeoJsonSource
                            .Builder(POI_SOURCE_ID)
                            .data(geoJson)
                            .cluster(true)
                            .clusterMaxZoom(16)
                            .clusterRadius(50)
                            .lineMetrics(true)
                            .build())

                    updateMapZones()
                }
            }

            resource.data?.also { data ->

                data.hasCharging()
                    .also {
                        findParkingViewModel.setHasCharging(it)
                    }
            }

            resource.data?.also {

                val stations = it.chargingStations()

                if (stations != null) {

                    // Each station gets the charging icon before the list is stored. If either
                    // step throws, the exception is printed and the rest of this block is skipped.
                    try {
                        stations.forEach { station ->
                            station.setIconRes(R.drawable.ic_ev_charging_station)
                        }
                        findParkingViewModel.setChargingStations(stations)
                    } catch (exception: Exception) {
                        exception.printStackTrace()
                    }

                }
            }
        }
    }

    /**
     * Uses the camera state the view model saved when there is one. setCamera returns Unit, so
     * also yields the non-null state and the reset branch runs only when no state was saved.
     */
    private fun moveCameraToState( map: MapboxMap, style: Style ) {

        findParkingViewModel.cameraState()?.also {
            map.setCamera( it.toCameraOptions() )
        } ?: findParkingViewModel.resetCamera( map )
    }

    /**
     * A null event is ignored. Events include the one showNearbyZonesSheet sets right after
     * committing the sheet.
     */
    private fun onSheetEvent(sheetEvent: FindParkingViewModel.SheetEvent?) {
        when (sheetEvent ?: return) {
            FindParkingViewModel.SheetEvent.NEARBY_ZONES_BOTTOM_SHEET_CONTAINER_VIEW_LOADED -> {

                // If the sheet's view does not exist yet, the button and FAB references stay as
                // they were.
                bottomSheetManager
                    ?.view?.apply {
                        searchHereButton = findViewById(R.id.searchHereButton)

                        myLocationFab = findViewById(R.id.myLocationFAB)

                        myLocationFab?.let {   setMyLocationButton( it, findParkingViewModel.locationEnabled.value == true ) }
                    }
            }

            // Opens the nearby sheet at half height and makes sure it is not hidden.
            FindParkingViewModel.SheetEvent.SHOW_NEARBY_ZONES_BOTTOM_SHEET -> {

                findParkingViewModel.setSheetState(BottomSheetBehavior.STATE_HALF_EXPANDED)

                findParkingViewModel.setSheetHidden(false)
            }

            // Both details branches close the keyboard and turn off the view model's camera
            // following. The navigation handler then places the details in the details container.
            // Without that container, nothing is shown.
            FindParkingViewModel.SheetEvent.SHOW_ZONE_DETAILS_BOTTOM_SHEET -> {

                hideKeyboard()
                findParkingViewModel.setCameraFollowing(false)
                fpBinding.detailsContainer?.also { container ->
                    mainNavigationEventHandler.showZoneDetails(
                        childFragmentManager, container
                    )
                }
            }

            FindParkingViewModel.SheetEvent.SHOW_POI_DETAILS_BOTTOM_SHEET -> {
                hideKeyboard()
                findParkingViewModel.setCameraFollowing(false)
                fpBinding.detailsContainer?.also { container ->
                    mainNavigationEventHandler.showPoiDetails(
                        childFragmentManager, container
                    )
                }
            }

            else -> {}
        }
    }

    private fun onShowButtonChanged(showButton: Boolean) {

        setSearchHereVisible(showButton)
    }

    /**
     * Looks up rendered features at the pixel of queried. With charging on, only the zone layer is
     * searched; otherwise the POI layer is searched too. onCenterSettled calls this when a pulse
     * ends, and selectQueriedZone receives the result.
     */
    private fun queryZoneAtPoint(mapboxMap: MapboxMap, queried: Point) {

        val screenPoint = mapboxMap.pixelForCoordinate(queried)

        val layers = if ( findParkingViewModel.hasCharging() == true ) {
            listOf(ZONE_LAYER_ID)
        } else {
            listOf(ZONE_LAYER_ID, POI_LAYER_ID)
        }

        val filter = null
        mapboxMap.queryRenderedFeatures(
            RenderedQueryGeometry(screenPoint),
            RenderedQueryOptions(layers, filter)
        ) { renderedFeatures ->
            selectQueriedZone(mapboxMap, renderedFeatures)
        }
    }

    /**
     * Makes the first returned feature the only feature of the selected source. An error result or
     * an empty list leaves the selection unchanged.
     */
    private fun selectQueriedZone(mapboxMap: MapboxMap, renderedFeatures: Expected<String, List<QueriedFeature>>) {
        renderedFeatures.value?.firstOrNull()
            ?.also { rendered ->
                mapboxMap.getStyle()?.getSourceAs<GeoJsonSource>(SELECTED_SOURCE_ID)
                    ?.feature(rendered.feature)
            }
    }

    /**
     * Clears the highlight only when the new value is null while the view model still reports a
     * selected feature. Non-null values change nothing here.
     */
    private fun onFeatureSelected(selected: Feature?) {

        mapView?.getMapboxMap()?.also { mapboxMap ->
            if (selected == null && findParkingViewModel.selectedFeature() != null) {
                clearSelectedZone(mapboxMap)
            }
        }
    }

    /**
     * Same rule as onFeatureSelected, applied to zones: the highlight is cleared only when a
     * selected zone becomes null.
     */
    private fun onZoneSelected(selectedZone: Zone?) {

        mapView?.getMapboxMap()?.also { mapboxMap ->

            if (selectedZone == null && findParkingViewModel.selectedZone() != null) {
                clearSelectedZone(mapboxMap)
            }
        }
    }

    /**
     * Shows the error icon when location is off. Otherwise it shows the normal icon and enables
     * the puck. The icons go to myLocationFab, while the click listener goes to button. Each call
     * in this file passes myLocationFab as button, so both name the same view.
     */
    private fun setMyLocationButton( button: FloatingActionButton, locationEnabled: Boolean ) {

        if (!locationEnabled) {

            myLocationFab?.setImageDrawable(
                ContextCompat.getDrawable(activity as Context, R.drawable.ic_location_error)
            )
        } else if (cameraFollowing || locationEnabled) {

            myLocationFab?.setImageDrawable(
                ContextCompat.getDrawable(activity as Context, R.drawable.ic_location)
            )

            mapView?.also { enableLocationPuck(it) }
        }

        button.setOnClickListener { view ->
            onLocationButtonClick(view)
        }
    }

    /**
     * A tap runs the puck steps again. It asks for permission or opens settings when needed, and
     * otherwise recenters on the device.
     */
    private fun onLocationButtonClick(view: View) {

        mapView?.also { mapView ->
            enableLocationPuck(mapView)
        }
    }

    /**
     * GONE hides the button and also removes its space from the sheet layout.
     */
    private fun setSearchHereVisible(visible: Boolean) {
        val state = if (visible) View.VISIBLE else View.GONE
        searchHereButton?.apply { visibility = state }
    }

    /**
     * These image names must match the ones the layers and zone features use. Only "cluster" and
     * "unselectedZone" are added as SDF (last argument true), which lets the cluster and POI layers
     * tint them through iconColor.
     */
    private fun addMapImages(loadedStyle: Style) {
        ContextCompat.getDrawable(activity as Context, R.drawable.ic_ev_charging_station)
            ?.toBitmap()
            ?.also { loadedStyle.addImage(POI_MARKER, it, false) }
        ContextCompat.getDrawable(activity as Context, R.drawable.ic_zone_location_sdf)
            ?.toBitmap()
            ?.also { loadedStyle.addImage("unselectedZone", it, true) }
        ContextCompat.getDrawable(activity as Context, R.drawable.ic_zone_selected_sdf)
            ?.toBitmap()
            ?.also { loadedStyle.addImage(SELECTED_ICON, it, false) }
        ContextCompat.getDrawable(activity as Context, R.drawable.ic_zone_cluster_sdf)
            ?.toBitmap()
            ?.also { loadedStyle.addImage("cluster", it, true) }
        ContextCompat.getDrawable(activity as Context, R.drawable.no_data)
            ?.toBitmap()
            ?.also { loadedStyle.addImage("noAvailabilityDataZone", it, false) }
        ContextCompat.getDrawable(activity as Context, R.drawable.high_availability)
            ?.toBitmap()
            ?.also { loadedStyle.addImage("highAvailabilityZone", it, false) }
        ContextCompat.getDrawable(activity as Context, R.drawable.med_availability)
            ?.toBitmap()
            ?.also { loadedStyle.addImage("mediumAvailabilityZone", it, false) }
        ContextCompat.getDrawable(activity as Context, R.drawable.low_availability)
            ?.toBitmap()
            ?.also { loadedStyle.addImage("lowAvailabilityZone", it, false) }
    }

    /**
     * Builds the map view in code and adds it to the map container. The map is constrained by
     * height only. Ideographs are rasterized locally with a sans-serif font. The plugin list
     * limits the view to camera, gestures, compass, location, annotations and lifecycle. The tile
     * store is disabled, and drawing uses a TextureView. The starting camera has a fixed center,
     * zoom 16 and bearing until a saved state or a location replaces it.
     */
    private fun initMap(root: View) {

        val ctx = context ?: return

        val mapOptions = MapOptions.Builder()
            .applyDefaultParams(ctx)
            .constrainMode(ConstrainMode.HEIGHT_ONLY)
            .glyphsRasterizationOptions(
                GlyphsRasterizationOptions.Builder()
                    .rasterizationMode(GlyphsRasterizationMode.IDEOGRAPHS_RASTERIZED_LOCALLY)
                    .fontFamily("sans-serif")
                    .build()
            )
            .build()

        val plugins = listOf(
            Plugin.Mapbox("MAPBOX_CAMERA_PLUGIN_ID"),
            Plugin.Mapbox("MAPBOX_GESTURES_PLUGIN_ID"),
            Plugin.Mapbox("MAPBOX_COMPASS_PLUGIN_ID"),
            Plugin.Mapbox("MAPBOX_LOCATION_COMPONENT_PLUGIN_ID"),
            Plugin.Mapbox("MAPBOX_ANNOTATION_PLUGIN_ID"),
            Plugin.Mapbox("MAPBOX_LIFECYCLE_PLUGIN_ID")
        )

        // The access token is read from string resources.
        val resourceOptions =
            ResourceOptions.Builder()
                .applyDefaultParams(ctx)
                .accessToken(getString(R.string.mapbox_access_token))
                .tileStoreUsageMode(
                    TileStoreUsageMode.DISABLED,
                )
                .build()

        val camera = CameraOptions.Builder()
            .center( Point.fromLngLat(-80.8431, 35.2271))
            .zoom(16.0)
            .bearing(34.33)
            .build()

        val mapInitOptions = MapInitOptions(
            context = ctx,
            resourceOptions = resourceOptions,
            mapOptions = mapOptions,
            plugins = plugins,
            cameraOptions = camera,
            textureView = true
        )


        mapView = ParkingMapView(ctx, mapInitOptions)

        // Add to view
        fpBinding.mapContainer.addView(mapView)

        mapView?.getMapboxMap()?.also { mapboxMap ->


            if (findParkingViewModel.locationEnabled.value == true) {

                // mapView was assigned a few lines above, so the non-null assertion holds here.
                enableLocationPuck(mapView!!)

            }

            // Tilt gestures are turned off. Below, the compass stays visible even when the map
            // faces north.
            mapView?.run { gestures }?.run {
                pitchEnabled = false
            }

            mapView?.run { compass }
                ?.run {
                    fadeWhenFacingNorth = false
                }

            // Runs once for each map view that initMap creates.
            registerMapListeners( mapboxMap )
        }
    }

    /**
     * Adds three listeners. On idle, it saves the camera state and recomputes the search radius
     * from the visible bounds. When a move begins, it turns off following, tells the view model
     * and dims the FAB icon. When a move ends, it hands the view model a callback that saves the
     * camera state. Clicks go to onMapClick.
     */
    private fun registerMapListeners(mapboxMap: MapboxMap) {

        mapboxMap.addOnMapIdleListener {

            findParkingViewModel.setCameraState( mapboxMap.cameraState )

            // The radius is half the corner-to-corner distance of the visible bounds, times 1000
            // and truncated to Int. Example: a distance of 2.4 gives 2400, and 1200 is posted.
            mapboxMap.coordinateBoundsForCamera(
                mapboxMap.cameraState.toCameraOptions()
            ).also {
                    bounds ->
                val diameterMeters = DistanceCalculator.distance(
                    bounds.northeast, bounds.southwest
                ) * 1000

                findParkingViewModel.searchRadius().postValue((diameterMeters / 2).toInt())
            }
        }

        mapboxMap.addOnMoveListener(
            object : OnMoveListener {

                override fun onMoveBegin(detector: MoveGestureDetector) {
                    setCameraFollowing( false)

                    findParkingViewModel.onMapMoveStarted()

                    myLocationFab?.also { fab ->
                        fab.setImageDrawable( ContextCompat.getDrawable(activity as Context, R.drawable.ic_location_unfocused) )
                    }

                }

                override fun onMoveEnd(detector: MoveGestureDetector) {
                    findParkingViewModel.setMapMoveEnd {
                        findParkingViewModel.setCameraState( mapboxMap.cameraState )
                    }
                }

                // Returning false leaves the move itself to the gestures plugin.
                override fun onMove(detector: MoveGestureDetector): Boolean {
                    return false
                }
            }
        )


        mapboxMap.addOnMapClickListener { click ->
            onMapClick( mapboxMap, click )
        }
    }

    /**
     * First queries the zone, selected and POI layers at the tapped pixel. The first hit goes to
     * both map delegates. With no hit, a second query over all rendered layers runs, and its first
     * result leads to flyToCluster. Returning true marks the click as handled.
     */
    private fun onMapClick(mapboxMap: MapboxMap, click: Point): Boolean {

        val screenPoint = mapboxMap.pixelForCoordinate(click)

        // When there is a hit, also returns the feature, so the fallback query runs only when
        // nothing was hit or the query failed.
        val reply = QueryFeaturesCallback { renderedFeatures ->
            renderedFeatures.value?.firstOrNull()?.also {
                findParkingMapDelegate.onFeatureTapped( it )
                poiMapDelegate.onFeatureTapped( it )
            } ?: mapboxMap.queryRenderedFeatures(RenderedQueryGeometry(
                    screenPoint
                ), RenderedQueryOptions(null, null)) { clusters ->
                flyToCluster( click, mapboxMap, clusters )
            }
        }


        mapboxMap.queryRenderedFeatures(
            RenderedQueryGeometry(screenPoint),
            RenderedQueryOptions(
                listOf(ZONE_LAYER_ID, SELECTED_LAYER_ID, POI_LAYER_ID),
               null),
            reply)

        return true
    }

    /**
     * Asks the view model for a camera and a duration, based on the tap point and the current
     * camera state, and flies there. Nothing happens when the query found no feature or failed.
     */
    private fun flyToCluster(
        point: Point,
        mapboxMap: MapboxMap,
        clusters: Expected<String, List<QueriedFeature>>
    ) {
        clusters.value?.firstOrNull()?.also {
            val (options, durationMs) = findParkingViewModel.clusterCamera(point, mapboxMap.cameraState)
            mapboxMap.flyTo(
                cameraOptions {
                    center(options.center)
                    zoom(options.zoom)
                    bearing(options.bearing)
                    pitch(options.pitch)
                },
                mapAnimationOptions { duration(durationMs) }
            )
        }
    }

    /**
     * Builds everything a new style needs. Images come first so the layers can find their icons.
     * Each source is added before the layers that read it. Layers added later draw above earlier
     * ones, so the selected zone sits over zones and POIs, and cluster icons and counts sit on top
     * of everything.
     */
    private fun initMapLayers(
        zones: List<Zone>,
        map: Style
    ) {

        // Load map icons
        addMapImages(map)

        addStaticPoiSource(map)

        // Add zones source
        updateZoneSource( zones, map)

        // Add poi layer
        addPoiLayer(map)

        // Add zone layer
        addZoneLayer(map)

        // Add selected zone source
        addSelectedZoneSource(map)

        // Add selected zone layer
        addSelectedZoneLayer(map)


        // Add cluster layers
        addClusterLayers(map)

        // Add cluster count layers
        addClusterSymbolLayers(map)

    }

    private fun getLocationPulseAnimator(): ValueAnimator = locationPulseAnimator

    /**
     * The title comes from resources. Without a context, no title is set and the toolbar is not
     * bound.
     */
    private fun setupToolbar(view: View) {

        val toolbar = fpBinding.appBarLayout.toolbar

        val title = context?.resources?.getString(R.string.find_parking)

        fpBinding.appBarLayout.toolbarTitle.text = title

        title?.apply { bindToolbar(toolbar, false, this, true) }
    }

    /**
     * Replaces whatever is in the nearby-zones container with a new sheet under a fixed tag, then
     * sets the show event. commit is asynchronous, so the sheet view does not exist yet. Its views
     * are read later, when the container-loaded event arrives.
     */
    private fun showNearbyZonesSheet() {

        val sheetMgr = NearbyZonesSheetFragment()

        bottomSheetManager = sheetMgr

        val sheetTransaction = childFragmentManager.beginTransaction()
        sheetTransaction.replace(
            R.id.findParkingNearbyZonesFrameContainer,
            sheetMgr,
            "FIND_PARKING_BOTTOM_SHEET_MANAGER_FRAGMENT"
        )
        sheetTransaction.commit()

        findParkingViewModel.setSheetEvent(FindParkingViewModel.SheetEvent.SHOW_NEARBY_ZONES_BOTTOM_SHEET)
    }

    /**
     * Runs when the pulse started by centerOnPoint ends, so the zone is queried where the camera
     * has settled.
     */
    private fun onCenterSettled(mapboxMap: MapboxMap, point: Point) {
        queryZoneAtPoint(mapboxMap, point)
    }

    /**
     * Clears the old highlight before flying, so no earlier zone stays highlighted during the
     * flight.
     */
    private fun onMapCenterMoved(mapboxMap: MapboxMap, point: Point) {

        clearSelectedZone(mapboxMap)

        centerOnPoint(point, mapboxMap)
    }

    /**
     * Changes only this fragment's flag. The sheet events set the view model's following flag on
     * their own.
     */
    private fun setCameraFollowing( following: Boolean ) {

        cameraFollowing = following
    }

    private fun refreshStaticPois(style: Style) {
        // A style that has the POI source already holds the new data.
        if (style.getSource(POI_SOURCE_ID) != null) return

        addStaticPoiSource(style)
    }

    /**
     * Adds one text layer per clustered source, each printing point_count_abbreviated, a property
     * Mapbox sets on cluster features.
     */
    private fun addClusterSymbolLayers(map: Style) {

        map.addLayer(
            symbolLayer("zoneClusterSize", ZONE_SOURCE_ID) {
                textField(get("point_count_abbreviated"))
            }
        )

        map.addLayer(
            symbolLayer("poiClusterSize", POI_SOURCE_ID) {
                textField(get("point_count_abbreviated"))
            }
        )
    }

    /**
     * Adds three cluster icon layers per clustered source, grouped by point count, all using the
     * SDF cluster image tinted with the accent color. Bin i covers counts from binSize[i] up to,
     * but not including, binSize[i-1]; the first bin has no upper limit. The bins are therefore
     * 150 and up, 20 to 149, and 0 to 19. Example: a cluster of 35 points matches only
     * cluster-zone-1. Without a context, no cluster layers are added.
     */
    private fun addClusterLayers(map: Style) {

        val ctx = context ?: return

        // The thresholds must stay in descending order for each bin's filter to form a range that
        // does not overlap the others.
        val binSize = listOf(150, 20, 0).map { it.toLong() }

        binSize.forEachIndexed { i, size ->
            // Zone layer
            map.addLayer(symbolLayer("cluster-zone-$i", ZONE_SOURCE_ID) {
                iconImage("cluster")
                iconColor(ContextCompat.getColor(ctx, R.color.colorAccentToolbar))
            }.also { layer ->
                val filter = when {
                    i == 0 -> all {
                        gte { get("point_count"); literal(size) }
                    }
                    else -> all {
                        gte { get("point_count"); literal(size) }
                        lt { get("point_count"); literal(binSize[i - 1]) }
                    }
                }
                layer.filter(filter)
            })

            // Poi layer
            map.addLayer(symbolLayer("cluster-poi-$i", POI_SOURCE_ID) {
                iconImage("cluster")
                iconColor(ContextCompat.getColor(ctx, R.color.colorAccentToolbar))
            }.also { layer ->
                val filter = when {
                    i == 0 -> all {
                        gte { get("point_count"); literal(size) }
                    }
                    else -> all {
                        gte { get("point_count"); literal(size) }
                        lt { get("point_count"); literal(binSize[i - 1]) }
                    }
                }
                layer.filter(filter)
            })
        }
    }

    /**
     * Adds the stored POI source only when one exists and the style has no source under that id
     * yet. Calling it twice therefore never adds a duplicate id.
     */
    private fun addStaticPoiSource(map: Style) {

        findParkingViewModel.poiSource()?.also {
            map.getSource(POI_SOURCE_ID) ?: run {
                map.addSource(it)
            }
        }
    }

    /**
     * With charging on, each POI shows the charging image. Otherwise it shows the SDF zone icon
     * tinted by the feature's color property with "#" in front, so "2E7D32" becomes "#2E7D32".
     * Once added, the layer pulses once up to 0.12, the same resting size set here.
     */
    private fun addPoiLayer(map: Style) {

        symbolLayer(POI_LAYER_ID, POI_SOURCE_ID ) {
            iconSize( 0.12 )
            if (findParkingViewModel.hasCharging() == true) {
                iconImage(POI_MARKER)
            } else {
                iconColor(Expression.concat(literal("#"), get("color")))
                iconImage("unselectedZone")
            }
        }
            .also { layer ->
                map.addLayer(layer)
                startPulseAnimation(layer, null, null)
            }
    }

    /**
     * Returns before adding anything when there is no context. The layer draws the selected-zone
     * image at whatever feature the selected source holds.
     */
    private fun addSelectedZoneLayer(map: Style) {

        context ?: return

        symbolLayer(SELECTED_LAYER_ID, SELECTED_SOURCE_ID) {
            iconImage(SELECTED_ICON)
            iconSize(0.12)
        }.also {
            map.addLayer(it)
        }
    }

    /**
     * The source starts with no data. selectQueriedZone and clearSelectedZone change it later.
     */
    private fun addSelectedZoneSource(map: Style) {
        map.addSource(GeoJsonSource.Builder(SELECTED_SOURCE_ID).build())
    }

    /**
     * Turns each zone into a GeoJSON feature whose image name comes from its occupancy level,
     * falling back to the no-data image. If the style has no zone source yet, it adds a clustered
     * one (up to zoom 16, 50 px radius). Otherwise it replaces the features of the existing
     * source. An empty zone list gives an empty collection, which clears the zones from the map.
     */
    private fun updateZoneSource( zones: List<Zone>, map: Style) {

        context ?: return

        // The cast gives null when no source has this id, which selects the add branch below.
        val zonesSource = map.getSource(ZONE_SOURCE_ID) as GeoJsonSource?

        val geoJson = zones.map {
            val occupancy = it.occupancy?.occupancyLevel?.icon
            val serializedItem = it.toGeoJsonItem( occupancy ?: "noAvailabilityDataZone" )
            Feature.fromJson(serializedItem)
        }.run(FeatureCollection::fromFeatures)

        if (zonesSource == null) {
            val source = GeoJsonSource.Builder(ZONE_SOURCE_ID).featureCollection(geoJson)
                .cluster(true)
                .clusterMaxZoom(16)
                .clusterRadius(50)
                .lineMetrics(true)
                .build()
            map.addSource(source)
        } else {
            zonesSource.featureCollection(geoJson)
        }
    }

    /**
     * Zone symbols take their image from each feature's icon property, so each value there must
     * name an image added in addMapImages. This layer also pulses once after it is added.
     */
    private fun addZoneLayer(map: Style) {

        context ?: return

        symbolLayer(ZONE_LAYER_ID, ZONE_SOURCE_ID) {
            iconImage(get("icon"))
            iconSize(0.12)
        }.also { layer ->
            map.addLayer(layer)
            startPulseAnimation(layer, null, null)
        }
    }

    /**
     * Flies so point settles above the sheet, then pulses the selected layer. The end of that
     * pulse triggers the zone query at point.
     */
    private fun centerOnPoint( point: Point, mapboxMap: MapboxMap ) {
        // Moving the camera center south by the offset puts point above the middle of the screen,
        // clear of the bottom sheet. The later zone query uses point itself, not the shifted center.
        val shiftedCenter = Point.fromLngLat(point.longitude(), point.latitude() - computeLatitudeOffset(mapboxMap))
        mapboxMap.flyTo(
            cameraOptions { center(shiftedCenter) },
            mapAnimationOptions { duration(CAMERA_DURATION) }
        )

        // After FADE_DURATION the pulse ends and the zone under point is queried. Both durations are
        // 1000 ms, so the flight has about arrived when point's pixel is looked up.
        mapboxMap.getStyle()
            ?.getLayerAs<SymbolLayer>(SELECTED_LAYER_ID)
            ?.let { startPulseAnimation(it, point, mapboxMap) }
    }

    /**
     * Animates icon size from 0.01 to 0.12 with a bounce on the shared animator, ending at the
     * size the layers use at rest. Update listeners build up across calls until a pulse ends, so
     * the layers started during setup all follow the same pulse. Only when both point and map are
     * given does the end of the pulse query the zone at point.
     */
    private fun startPulseAnimation(
        layer: SymbolLayer,
        point: Point?,
        mapboxMap: MapboxMap?
    ) {

        with(getLocationPulseAnimator()) {
            setObjectValues(0.01f, 0.12f)
            duration = FADE_DURATION
            interpolator = BounceInterpolator()
            addUpdateListener { animator ->
                applyAnimatedIconSize(layer, animator)
            }
            start()

            // Only this pulse's end listener is kept, so the end of a later pulse does not query
            // an earlier point again.
            removeAllListeners()
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}

                // Animator also calls this after a cancel, so a cancelled pulse still removes its
                // size listeners and runs its query.
                override fun onAnimationEnd(animation: Animator) {

                    // Removes the size updates for every layer, so the next pulse starts with none
                    // left over.
                    getLocationPulseAnimator().removeAllUpdateListeners()

                    mapboxMap?.let { map ->
                        point?.let { settled ->
                            onCenterSettled(map, settled)
                        }
                    }
                }

                override fun onAnimationCancel(animation: Animator) {}

                override fun onAnimationRepeat(animation: Animator) {}
            })
        }
    }

    /**
     * Rebuilds the menu after the base class clears it. It inflates the find-parking menu, tints
     * the active-session icon and routes clicks to onToolbarMenuItemClick. The menu must contain
     * the active-session item, because findItem's result is used without a null check.
     */
    override fun clearToolbarMenu(toolbar: MaterialToolbar) {
        super.clearToolbarMenu( toolbar )

        toolbar.inflateMenu(R.menu.menu_find_parking)

        toolbar.menu.findItem(R.id.action_active_session_screen)
            .icon
            ?.setTint( ContextCompat.getColor(activity as Context, R.color.colorAccentToolbar))

        toolbar.setOnMenuItemClickListener {
            onToolbarMenuItemClick(it)
        }
    }

    /**
     * Creates the map delegates, then subscribes the observers. If location is already usable, the
     * last known location is posted as the camera center. This runs after onViewCreated, so the
     * map view and the location client already exist when the observers first fire.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Both delegates must exist before any map click, because onMapClick calls them without
        // checks.
        findParkingMapDelegate = FindParkingMapDelegate( findParkingViewModel )

        poiMapDelegate = PoiMapDelegate( findParkingViewModel )

        findParkingViewModel.zonesResource.reObserve( this, zonesResourceObserver)

        findParkingViewModel.selectedZoneLive().reObserve( this, zoneObserver)

        findParkingViewModel.featureLive().reObserve( this, featureObserver)

        findParkingViewModel.centerLive().reObserve( this, centerObserver)

        findParkingViewModel.sheetEventLive().reObserve( this, sheetEventObserver)

        findParkingViewModel.showButtonLive().reObserve( this, showButtonObserver)

        findParkingViewModel.locationEnabled.reObserve( this, locationEnabledObserver)

        findParkingViewModel.detailsLive().reObserve( this, detailsResourceObserver )

        // lastLocation may deliver null, and it is posted as it is.
        if (isLocationReady()) {
            fusedLocationClient.lastLocation.addOnSuccessListener { location ->
                findParkingViewModel.cameraCenter().postValue(location)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?)
            : View {
        // The binding is kept for the toolbar, the map container and the details container.
        fpBinding = FragmentFindParkingBinding.inflate(inflater, container, false)
        return fpBinding.root
    }

    /**
     * Refreshes location state on each start and watches for an active session.
     * onActiveSessionLoaded stops that watch after its first value.
     */
    override fun onStart() {
        super.onStart()

        isLocationReady()

        confirmPaymentSharedViewModel.activeSessionId().reObserve(this) {
            onActiveSessionLoaded(it)
        }
    }

    /**
     * Sets up the toolbar, then creates the location client and the map, in that order.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupToolbar(view)

        // Set before initMap, which enables the location puck at once when location is already on.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(
            activity as Activity
        )

        initMap( view )
    }
}
