/*
 * Starts parking from the park button once the session state allows it. bindParkState reads the
 * current scene and hands it to confirmAndPark. confirmAndPark needs a session id and a
 * location-settings check before it marks the button loading and tells the view model to start and
 * then confirm parking. resetParkButton clears that loading mark. Without a session id, an
 * invalid-session error is shown instead.
 */
package app.telretix

import android.annotation.SuppressLint
import android.view.ViewGroup
import androidx.transition.Scene
import com.passportparking.mobile.parkomaha.R
import createsession.CreateSessionViewModel
import createsession.ParkingScreen
import location.LocationSettingsHelper
import io.parking.core.data.quote.QuoteService
import io.parking.core.ui.widgets.LoadingButton

object ParkButtonBinder {
    @SuppressLint("ClickableViewAccessibility")
    @JvmStatic
    fun bindParkState(parkingFragment: ParkingScreen, state: CreateSessionViewModel.CreateSessionState) {
        val scene = Scene.getCurrentScene(parkingFragment.screenBinding().sceneContainer)
        // When park is hidden nothing runs, and touches on the duration selection are left as they
        // are.
        if (!state.isParkHidden()) {
            confirmAndPark(parkingFragment, scene)

            // consume all touches on the duration selection
            scene?.sceneRoot?.findViewById<ViewGroup>(R.id.durationSelectionContainer)?.setOnTouchListener { _, _ ->
                true
            }
        }
    }

    private fun confirmAndPark(parkingFragment: ParkingScreen, scene: Scene?) {
        val sessionId = parkingFragment.parkingSessionId()
        if (sessionId != null) {
            // isFree is null when the current state, its zone details or the parking rate is
            // missing.
            val isFree = parkingFragment.viewModel().stateLiveData().value
                ?.zoneDetails()
                ?.parkingRate()
                ?.isFree
            // The loading mark and both view-model calls sit inside this block, so they happen
            // only if LocationSettingsHelper runs it.
            LocationSettingsHelper.checkAndRun(parkingFragment.hostActivity()!!, isFree) {
                scene?.sceneRoot?.findViewById<LoadingButton>(R.id.parkButton)
                    ?.setLoading(true)
                parkingFragment.viewModel().startParking(sessionId)
                parkingFragment.viewModel().confirmParking()
            }
        } else {
            parkingFragment.showErrorMessage(QuoteService.QuoteErrorType.INVALID_SESSION.errorString)
        }
    }

    @JvmStatic
    fun resetParkButton(parkingFragment: ParkingScreen, scene: Scene?) {
        // Does nothing when there is no scene or the scene has no park button.
        scene?.sceneRoot?.findViewById<LoadingButton>(R.id.parkButton)
            ?.setLoading(false)
    }
}
