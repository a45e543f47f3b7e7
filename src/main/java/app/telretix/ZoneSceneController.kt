/*
 * Chooses and drives the zone scene when the create-session screen enters zone selection.
 * bindEnterZoneState either preloads a zone id taken from the arguments, or shows the enter-zone
 * or preload scene and then loads a zone from location and arguments. Location comes from the
 * fused provider's last known fix and falls back to a one-off current-location request.
 * applyLocation passes the result to the picker and the view model, and looks up the zone at that
 * point when no zone was chosen.
 */
package app.telretix

import android.location.Location
import android.widget.TextView
import androidx.transition.Scene
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import com.google.gson.Gson
import com.passportparking.mobile.parkomaha.R
import createsession.CreateSessionViewModel
import createsession.ParkingScreen
import io.parking.core.data.zone.Zone
import io.parking.core.ui.widgets.LoaderBar
import io.parking.core.ui.widgets.picker.zone.ZonePicker
import app.location.LocationServicesState
import util.SceneTransitions

object ZoneSceneController {
    private fun showEnterZoneScene(parkingFragment: ParkingScreen) {
        val scene = Scene.getSceneForLayout(
            parkingFragment.screenBinding().sceneContainer,
            R.layout.scene_enter_zone,
            parkingFragment.hostActivity()!!
        )
        // The enter action fills the scene when it is entered, so its lookups find the new
        // layout's views.
        scene.setEnterAction {
            updateEnterZoneScene(scene, parkingFragment)
        }
        SceneTransitions.beginScene(scene, parkingFragment.hostActivity(), listener = null)
    }

    private fun updateEnterZoneScene(scene: Scene, parkingFragment: ParkingScreen) {
        scene.sceneRoot.findViewById<LoaderBar>(R.id.loader).hideLoader()
        parkingFragment.bindZoneTitle(scene.sceneRoot.findViewById<TextView>(R.id.zoneTitleTextView))
        parkingFragment.zoneHintView()?.text = parkingFragment.hostActivity()?.getString(
            R.string.select_zone,
            parkingFragment.viewModel().locationPhrase(parkingFragment.hostActivity()!!)
        )
    }

    private fun showPreloadScene(parkingFragment: ParkingScreen) {
        val scene = Scene.getSceneForLayout(
            parkingFragment.screenBinding().sceneContainer,
            R.layout.scene_single_preload_view,
            parkingFragment.hostActivity()!!
        )

        scene.setEnterAction {
            scene.sceneRoot.findViewById<LoaderBar>(R.id.loader).hideLoader()
        }

        SceneTransitions.beginScene(scene, parkingFragment.hostActivity(), listener = null)

        // Preload starts after the transition to the preload scene has begun.
        parkingFragment.viewModel().startPreload()
    }

    private fun fetchLocation(parkingFragment: ParkingScreen, zonePicker: ZonePicker?) {
        val fusedLocationClient = LocationServices.getFusedLocationProviderClient(
            parkingFragment.hostActivity()!!
        )
        lookupLocation(parkingFragment, fusedLocationClient, zonePicker)
    }

    @JvmStatic
    fun applyLocation(parkingFragment: ParkingScreen, location: Location?, zonePicker: ZonePicker?) {
        // A null location marks location as off in the picker but is still passed to the view
        // model.
        zonePicker?.setLocationEnabled(location != null)
        parkingFragment.viewModel().updateLocation(location)

        val selectedZone = parkingFragment.arguments().getString("BUNDLE_SELECTED_ZONE_FROM_FIND_PARKING")
        // A zone is looked up at the location only when the location is non-null and either no
        // zone is set or no selected zone came in the arguments. For example, a zone already set
        // plus a non-empty selected zone skips the lookup.
        if (location != null &&
            (!parkingFragment.viewModel().hasZone() || selectedZone.isNullOrEmpty())
        ) {
            parkingFragment.viewModel().findZoneAt(location)
        }
    }

    private fun lookupLocation(
        parkingFragment: ParkingScreen,
        fusedLocationClient: FusedLocationProviderClient,
        zonePicker: ZonePicker?
    ) {
        parkingFragment.contextOrNull()
            ?.let {
                // With location services off, applyLocation gets null at once; with no context,
                // nothing happens.
                if (LocationServicesState.isEnabled(it)) {
                    fusedLocationClient.lastLocation
                        .addOnSuccessListener { location: Location? ->
                            if (location == null) {
                                // The last known location can be null, so a current-location
                                // request at balanced power accuracy is made. Its token source is
                                // not kept, so nothing here cancels it.
                                fusedLocationClient.getCurrentLocation(
                                    Priority.PRIORITY_BALANCED_POWER_ACCURACY,
                                    CancellationTokenSource().token
                                ).addOnSuccessListener(
                                    ZoneLocationCallback(parkingFragment, zonePicker)
                                )
                            } else {
                                applyLocation(parkingFragment, location, zonePicker)
                            }
                        }
                } else {
                    applyLocation(parkingFragment, null, zonePicker)
                }
            }
    }

    private fun loadSelectedZone(
        parkingFragment: ParkingScreen,
        state: CreateSessionViewModel.CreateSessionState,
        zonePicker: ZonePicker?
    ) {
        fetchLocation(parkingFragment, zonePicker)

        val selectedZone = parkingFragment.arguments().getString("BUNDLE_SELECTED_ZONE_FROM_FIND_PARKING")
        // With no zone and no selected zone, the bundle zone is applied. Otherwise, if the state
        // has not loaded a zone, the selected-zone JSON is parsed with Gson into a Zone and
        // selected.
        if (!parkingFragment.viewModel().hasZone() && selectedZone.isNullOrEmpty()) {
            parkingFragment.viewModel().applyBundleZone()
        } else if (!state.zoneLoaded()) {
            parkingFragment.viewModel().selectZone(
                Gson().fromJson(
                    parkingFragment.arguments().getString("BUNDLE_SELECTED_ZONE_FROM_FIND_PARKING"),
                    Zone::class.java
                )
            )
        }
    }

    @JvmStatic
    fun bindEnterZoneState(parkingFragment: ParkingScreen, state: CreateSessionViewModel.CreateSessionState) {
        // A positive preload zone id takes precedence: the zone is preloaded and the screen is
        // marked loading, with no scene change or location lookup.
        if (parkingFragment.arguments().getLong("BUNDLE_PRELOAD_ZONE_ID") > 0) {
            parkingFragment.viewModel().preloadZone(
                parkingFragment.arguments().getLong("BUNDLE_PRELOAD_ZONE_ID")
            )
            parkingFragment.viewModel().startPreload()
            parkingFragment.setZoneLoading(true)
        } else {
            val scene = Scene.getCurrentScene(
                parkingFragment.screenBinding().sceneContainer
            )
            scene?.sceneRoot?.findViewById<LoaderBar>(R.id.loader)?.hideLoader()
            parkingFragment.resetZoneScene()

            // A locked zone skips the scene change and the location and zone loading.
            if (!state.isZoneLocked()) {
                if (!parkingFragment.viewModel().hasZone()) {
                    showEnterZoneScene(parkingFragment)
                } else {
                    showPreloadScene(parkingFragment)
                }

                // The picker is looked up in the scene captured before the switch above, not in
                // the newly shown scene.
                val zonePicker = scene?.sceneRoot
                    ?.findViewById<ZonePicker>(R.id.zonePicker)

                loadSelectedZone(parkingFragment, state, zonePicker)
            }
        }
    }
}
