/*
 * Drives the find-parking map screen under Robolectric against a StandIn server on port 8089,
 * signed in, with both location permissions granted and a GPS location simulated before each test.
 * Each test builds an activity and then polls with waitFor, because map styles, server replies and
 * search results arrive asynchronously. The helpers texts, find and tapRow walk the view tree to
 * read visible text and tap rows, and zoneFeatures reads zone numbers from the map style's "zones"
 * GeoJSON source. Any change to server data must be made before openMap, since the screen loads
 * its zones while it opens.
 */
package app.nearby

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.bluelinelabs.conductor.Conductor
import androidx.lifecycle.MutableLiveData
import com.bluelinelabs.conductor.RouterTransaction
import com.mapbox.maps.MapView
import com.mapbox.maps.extension.style.layers.getLayer
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource
import com.mapbox.maps.extension.style.sources.getSourceAs
import com.passportparking.mobile.parkomaha.R
import details.ParkingZoneDetails
import history.Place
import io.parking.core.data.Resource
import io.parking.core.ui.activities.controller.ControllerActivity
import io.parking.core.ui.scenes.pager.PagerActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import search.SearchClient
import stubs.server.StandIn
import testing.signedInAccount
import tasks.ResultCallback
import java.time.Duration
import kotlin.math.abs

/** The map tab, its search and zone sheets, and the full-screen zone view, signed in, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class FindParkingTest {
    /**
     * JUnit 4 creates a new test-class instance for each test, so each test gets its own server,
     * started in setUp and shut down in tearDown.
     */
    private val standIn = StandIn()
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        standIn.start(8089)
        // Android starts the manifest's startup provider (the search SDK's initializer) with the process; Robolectric on first use.
        context.contentResolver.acquireContentProviderClient("${context.packageName}.androidx-startup")!!.close()
        val account = standIn.signedInAccount(context)
        // Both permissions are granted up front, so the screen can read the device location
        // without a runtime permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Location is switched on, the GPS provider is enabled and a location is pushed into it,
        // giving the map a device position to search for nearby zones around; the location is
        // stamped with the current time.
        shadowOf(locationManager).setLocationEnabled(true)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 35.2271
            longitude = -80.8431
            time = System.currentTimeMillis()
        })
    }

    /**
     * Shutting the server down releases port 8089 for the next test's start call.
     */
    @After
    fun tearDown() = standIn.shutdown()

    /**
     * Checks done before each turn, so it returns at once if the condition already holds.
     * Otherwise it advances the main looper by 50 ms and sleeps 5 ms of real time, letting
     * background threads post their results. After 15 seconds of wall time it fails, and the
     * message includes state(), which defaults to null.
     */
    private fun waitFor(state: () -> Any? = { null }, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            if (System.currentTimeMillis() > end) fail("timed out: ${state()}")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
    }

    /**
     * Depth-first, in child order. A view's own visibility is checked before its children are
     * visited, so a hidden group hides its whole subtree. EditText is a TextView, so typed text is
     * included.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Returns the first TextView whose text matches exactly, depth-first; unlike texts, it does
     * not skip hidden views.
     */
    private fun find(view: View, text: String): View? = when (view) {
        is TextView -> view.takeIf { it.text.toString() == text }
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    /** Taps the list row that shows [text]. */
    private fun tapRow(root: View, text: String) {
        // Climbs from the matching text to the nearest view, itself included, that has a click
        // listener, because list rows usually set the listener on the row container.
        var row: View? = find(root, text)
        while (row != null && !row.hasOnClickListeners()) row = row.parent as? View
        // The !! throws NullPointerException when the text is missing or no ancestor is clickable.
        row!!.performClick()
    }

    /** The main screen, its map tab showing the zones near the device. */
    private fun openMap(): Pair<PagerActivity, MapView> {
        // setup() takes the activity to resumed. The map tab is the fragment tagged "f0", and its
        // view is created later by a posted transaction, so the test waits for it.
        val activity = Robolectric.buildActivity(PagerActivity::class.java).setup().get()
        waitFor { activity.supportFragmentManager.findFragmentByTag("f0")?.view != null }
        // The cast assumes the MapView is the first child of mapContainer.
        val mapView = activity.supportFragmentManager.findFragmentByTag("f0")!!.requireView()
            .findViewById<ViewGroup>(R.id.mapContainer).getChildAt(0) as MapView
        // Non-empty zone features mean the style has loaded and the nearby-zone reply has been
        // applied to it.
        waitFor { zoneFeatures(mapView).isNotEmpty() }
        return activity to mapView
    }

    /**
     * Yields the "number" property of each feature in the "zones" source, skipping features
     * without one. The result is empty while the style or the source is absent.
     */
    private fun zoneFeatures(mapView: MapView): List<String> =
        mapView.getMapboxMap().getStyle()?.getSourceAs<GeoJsonSource>("zones")?.features.orEmpty()
            .mapNotNull { it.getStringProperty("number") }

    @Test
    fun mapShowsTheZonesNearTheDevice() {
        val (activity, mapView) = openMap()
        // containsAll rather than equality, so extra nearby zones do not fail the check.
        assertTrue(zoneFeatures(mapView).containsAll(listOf("1001", "1002")))
        // The sheet's list renders separately from the map source, so it is waited on separately.
        waitFor { "Zone 1001" in texts(activity.window.decorView) }
    }

    @Test
    fun searchFindsZonesByNumberAndAddresses() {
        val (activity, mapView) = openMap()
        val root = activity.window.decorView
        val search = activity.findViewById<EditText>(R.id.searchZonesEditText)

        search.setText("2000")
        waitFor({ texts(root) }) { texts(root).containsAll(listOf("Zone 2000")) && "Zone 1001" !in texts(root) }
        // The map source is narrowed to exactly two features, both numbered 2000.
        assertEquals(listOf("2000", "2000"), zoneFeatures(mapView))

        search.setText("9999")
        // An unknown number shows the empty-result message, which quotes the query.
        waitFor { "No zone found with the number \"9999\"." in texts(root) }

        search.setText("Tryon")
        waitFor { "100 North Tryon Street" in texts(root) }
        tapRow(root, "100 North Tryon Street")
        // Tapping an address moves the camera. The check passes when the centre longitude is
        // within 1e-6 of -80.8426; on timeout the failure reports the camera centre and the
        // visible texts.
        waitFor({ mapView.getMapboxMap().cameraState.center.toJson() + texts(root) }) { abs(mapView.getMapboxMap().cameraState.center.longitude() - -80.8426) < 1e-6 }

        var history: List<Place>? = null
        // Reads the search history through a separate SearchClient, which shows the tapped address
        // was recorded. A load error is rethrown from the callback.
        SearchClient.builder().build().loadHistory(object : ResultCallback<List<Place>> {
            override fun onError(error: Exception) = throw error
            override fun onComplete(result: List<Place>) {
                history = result
            }
        })
        // loadHistory completes asynchronously, so the test polls until the callback has set
        // history.
        waitFor { history != null }
        assertEquals("100 North Tryon Street", history!!.first().name)
    }

    @Test
    fun zoneSheetShowsTheZoneAndStartsParking() {
        val (activity, _) = openMap()
        val root = activity.window.decorView
        waitFor { "Zone 1001" in texts(root) }
        tapRow(root, "Zone 1001")

        // "Open" in the status view means the zone details have loaded.
        waitFor { activity.findViewById<TextView>(R.id.openStatus)?.text?.toString() == "Open" }
        assertEquals("Tryon St North", activity.findViewById<TextView>(R.id.zoneName).text.toString())
        assertEquals("Spaces: 28", activity.findViewById<TextView>(R.id.zoneSpaces).text.toString())
        assertTrue(activity.findViewById<TextView>(R.id.aboutInfo).text.contains("$2.00 an hour"))

        // directions open the zone's point in the navigation app that is installed
        val waze = ComponentName("com.waze", "com.waze.Navigate")
        // Registers an installed package whose activity handles ACTION_VIEW intents with the
        // default category and the geo scheme, so a geo: intent has an app that can take it.
        shadowOf(context.packageManager).run {
            installPackage(PackageInfo().apply { packageName = "com.waze"; applicationInfo = ApplicationInfo().apply { packageName = "com.waze" } })
            addActivityIfNotPresent(waze)
            addIntentFilterForActivity(waze, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("geo") })
        }
        activity.findViewById<View>(R.id.directionsButton).performClick()
        // The directions intent carries the zone's point as a geo: URI, latitude first.
        assertEquals("geo:35.2275,-80.8425", shadowOf(activity).nextStartedActivity.dataString)

        activity.findViewById<View>(R.id.startParkingButton).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ControllerActivity::class.java.name, started.component!!.className)
        // Start parking opens ControllerActivity with the create-session controller.
        assertEquals(ControllerActivity.Companion.ControllerType.CREATE_SESSION_CONTROLLER, started.getSerializableExtra("CONTROLLER_KEY"))
        // The selected zone is passed as JSON text in an extra, and the check looks for its number
        // field.
        assertTrue(started.getStringExtra("BUNDLE_SELECTED_ZONE_FROM_FIND_PARKING")!!.contains("\"number\":\"1001\""))
    }

    /** Open by the zone's own flag, with no occupancy data: the sheet says open and parking starts. */
    @Test
    fun aZoneOpenWithoutOccupancyDataStartsParking() {
        // Clears occupancy on the second zone, which later lines show as 1002, before the map
        // opens. copy keeps every other field.
        standIn.parking.zones[1].zone = standIn.parking.zones[1].zone.copy(occupancy = null)
        val (activity, _) = openMap()
        waitFor { "Zone 1002" in texts(activity.window.decorView) }
        tapRow(activity.window.decorView, "Zone 1002")
        waitFor { activity.findViewById<TextView>(R.id.openStatus)?.text?.toString() == "Open" }
        activity.findViewById<View>(R.id.startParkingButton).performClick()
        // The safe calls turn a missing launch into an assertion failure (null against the class
        // name) instead of a NullPointerException.
        assertEquals(ControllerActivity::class.java.name, shadowOf(activity).nextStartedActivity?.component?.className)
    }

    /** Search here with no location cached on the device searches from the map's last centre. */
    @Test
    fun searchHereWithoutADeviceLocationSearchesFromTheMapCentre() {
        val (activity, _) = openMap()
        // The view model is taken from the fragment, so the test can trigger a map move directly.
        val viewModel = (activity.supportFragmentManager.findFragmentByTag("f0") as FindParkingFragment).findParkingViewModel
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Setting null for every provider leaves no cached device location for the search to use.
        locationManager.allProviders.forEach { shadowOf(locationManager).setLastKnownLocation(it, null) }
        // Starting a map move is what shows the search-here button, through showButtonLive.
        viewModel.onMapMoveStarted()
        activity.findViewById<View>(R.id.searchHereButton).performClick()
        // The button is hidden again only after the search has run, so false here shows the search
        // went ahead without a device location.
        waitFor { viewModel.showButtonLive().value == false }
    }

    /** Details that arrive later (points of interest, a new style) and a new map view keep the zones and points shown. */
    @Test
    fun laterDetailsAndANewMapViewKeepTheMapLayers() {
        val (activity, mapView) = openMap()
        val fragment = activity.supportFragmentManager.findFragmentByTag("f0") as FindParkingFragment
        // The cast lets the test push details straight into the LiveData, without a server round
        // trip.
        val details = fragment.findParkingViewModel.detailsLive() as MutableLiveData
        fun style() = mapView.getMapboxMap().getStyle()!!
        // One point feature with a color property, so the POI source should end up holding exactly
        // one feature.
        val poi = "{\"type\":\"FeatureCollection\",\"features\":[{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[-80.843,35.227]},\"properties\":{\"color\":\"1E88E5\"}}]}"
        details.value = Resource.success(ParkingZoneDetails(premium = true, nearbyZones = false, poiGeoJsonText = poi))
        waitFor { style().getSourceAs<GeoJsonSource>("staticPOIs")?.features?.size == 1 }

        details.value = Resource.success(ParkingZoneDetails(premium = true, nearbyZones = false, styleUri = "mapbox://styles/test"))
        // A new style URI reloads the style. Waiting for zoneLayerId as well checks that the zone
        // layer is added back onto the new style.
        waitFor { style().styleURI == "mapbox://styles/test" && style().getLayer("zoneLayerId") != null }

        // Detaching and reattaching with commitNow destroys and rebuilds the fragment's view
        // synchronously, so a new MapView is created.
        activity.supportFragmentManager.beginTransaction().detach(fragment).commitNow()
        activity.supportFragmentManager.beginTransaction().attach(fragment).commitNow()
        val newMap = fragment.requireView().findViewById<ViewGroup>(R.id.mapContainer).getChildAt(0) as MapView
        // The zone layer must reappear on the new map, not just remain on the old one.
        waitFor { newMap.getMapboxMap().getStyle()?.getLayer("zoneLayerId") != null }
    }

    @Test
    fun fullScreenZoneViewShowsAddressAndNotices() {
        // Pushes the zone detail screen for zone 103 straight onto a ControllerActivity router,
        // bypassing the map.
        val activity = Robolectric.buildActivity(ControllerActivity::class.java).setup().get()
        Conductor.attachRouter(activity, activity.findViewById(R.id.controllerContainer), null)
            .pushController(RouterTransaction.with(zone.ZoneDetailFragment.newInstance(103, "Zone")))

        waitFor { activity.findViewById<TextView>(R.id.zoneAddress)?.text?.toString() == "College St Garage, Charlotte, NC" }
        assertEquals("This zone is closed today.", activity.findViewById<TextView>(R.id.message).text.toString())
        assertEquals("Closed", activity.findViewById<TextView>(R.id.statusState).text.toString())
        // For this closed zone, the message, the "Closed" status and the visible notification
        // banner are all expected.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.notification).visibility)
    }
}
