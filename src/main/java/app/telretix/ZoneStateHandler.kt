/*
 * Reacts to a zone state. It hides the loader and leaves the screen when the zone is closed,
 * either by finishing the activity or by navigating back. It asks the view model to select the
 * state's zone when the state lacks one.
 */
package app.telretix

import com.passportparking.mobile.parkomaha.R
import createsession.CreateSessionViewModel.CreateSessionState
import createsession.ParkingScreen
import io.parking.core.ui.widgets.LoaderBar
import scenes.Scene

fun applyZoneState(screen: ParkingScreen, state: CreateSessionState) {
    (Scene.of(screen.binding().sceneContainer)?.container()?.findViewById<LoaderBar>(R.id.loader))?.hideLoader()
    if (state.closedReason() == CreateSessionState.ClosedReason.ZONE_IS_CLOSED) {
        if (screen.viewModel().shouldFinish()) {
            screen.activity()?.finish()
        } else {
            screen.viewModel().navigateBack()
        }
    }
    // The closed branch doesn't return, so selection can still follow; this path also asserts that
    // zone() is non-null.
    if (!state.hasZone()) {
        screen.viewModel().selectZone(state.zone()!!)
    }
}
