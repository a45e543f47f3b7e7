/*
 * Switches the duration-entry area between its detail view, a refresh prompt and a progress bar,
 * and wires the refresh button to request the rate again. showRateRefresh shows the prompt.
 * Tapping it shows the progress bar and asks the view model to refresh either the space rate or
 * the vehicle rate.
 */
package app.telretix

import android.view.View
import android.widget.ProgressBar
import androidx.constraintlayout.widget.ConstraintLayout
import com.passportparking.mobile.parkomaha.R
import createsession.ParkingScreen
import io.parking.core.ui.widgets.AlphaButton
import scenes.Scene

fun showRateRefresh(screen: ParkingScreen, refreshSpace: Boolean) {
    val scene = Scene.of(screen.binding().sceneContainer)
    setDurationViewVisibility(screen , View.INVISIBLE, View.VISIBLE, View.GONE, scene)
    // A new listener is set on each call, replacing any earlier one, so the last refreshSpace
    // value decides which rate is refreshed.
    scene?.container()?.findViewById<AlphaButton>(R.id.durationEntryRefreshButton)?.setOnClickListener {
        setDurationViewVisibility(screen, View.INVISIBLE, View.INVISIBLE, View.VISIBLE, scene)
        if (refreshSpace) {
            // Both branches assert that the current state and its space or vehicle are non-null,
            // so a missing one throws here.
            screen.viewModel().refreshSpaceRate(screen.viewModel().stateLiveData().value!!.space()!!)
        } else {
            screen.viewModel().refreshVehicleRate(screen.viewModel().stateLiveData().value!!.vehicle()!!)
        }
    }
}

/**
 * If scene is null, nothing changes, and any of the three views missing from the container is
 * skipped on its own.
 */
fun setDurationViewVisibility(screen: ParkingScreen, detailVisibility: Int, refreshVisibility: Int, progressVisibility: Int, scene: Scene?) {
    scene?.container()?.findViewById<ConstraintLayout>(R.id.durationEntryDetailContainer)?.visibility = detailVisibility
    scene?.container()?.findViewById<ConstraintLayout>(R.id.durationEntryRefreshContainer)?.visibility = refreshVisibility
    scene?.container()?.findViewById<ProgressBar>(R.id.durationEntryDetailProgressBar)?.visibility = progressVisibility
}
