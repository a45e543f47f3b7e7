/*
 * Fills the zone-entry scene from a create-session state. bindZoneState switches to the enter-zone
 * layout when the state asks for it, and binds the zone, title and error views back to the screen.
 * It then sets up the hidden zone field and keyboard and feeds the zone picker its location
 * phrase, listener, nearby zones and recent zones. setupSoftKeyboard wires the field to the
 * screen's text watcher and to the keyboard's Done action. That action leads to submitZone, which
 * sends the typed zone to the view model or shows an error when the text is empty.
 */
package app.telretix

import android.text.InputType
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.transition.Scene
import com.passportparking.mobile.parkomaha.R
import createsession.CreateSessionViewModel
import createsession.ParkingScreen
import io.parking.core.ui.widgets.LoaderBar
import io.parking.core.ui.widgets.picker.zone.ZonePicker
import util.SceneTransitions

object ZoneFormBinder {
    @JvmStatic
    fun bindZoneState(parkingFragment: ParkingScreen, state: CreateSessionViewModel.CreateSessionState) {
        // This is a var because it may be replaced by the enter-zone scene below, and every later
        // lookup uses whichever scene is held then.
        var scene = Scene.getCurrentScene(parkingFragment.screenBinding().sceneContainer)
        scene?.sceneRoot?.findViewById<LoaderBar>(R.id.loader)?.hideLoader()

        if (state.showEnterZone()) {
            scene = Scene.getSceneForLayout(
                parkingFragment.screenBinding().sceneContainer,
                R.layout.scene_enter_zone,
                parkingFragment.hostActivity()!!
            )
            SceneTransitions.beginScene(scene, parkingFragment.hostActivity(), listener = null)
        }

        // update content
        parkingFragment.bindZoneInput(scene?.sceneRoot?.findViewById<TextView>(R.id.zoneText))

        parkingFragment.bindZoneTitle(scene?.sceneRoot?.findViewById<TextView>(R.id.zoneTitleTextView))
        parkingFragment.bindErrorView(scene?.sceneRoot?.findViewById<TextView>(R.id.errorView))

        val zoneDetails = state.zoneDetails()
        val hasNumericZones = zoneDetails?.rateInfo()?.hasNumericZones()
        // Rate info, when present, picks the keyboard: numeric zones get a number pad, others
        // text. Without rate info, text is used when location is enabled, else numbers. For
        // example, null zone details with location off gives TYPE_CLASS_NUMBER.
        if (hasNumericZones != null) {
            setupSoftKeyboard(
                parkingFragment,
                if (hasNumericZones) InputType.TYPE_CLASS_NUMBER else InputType.TYPE_CLASS_TEXT,
                scene
            )
        } else if (parkingFragment.locationState().isLocationEnabled) {
            setupSoftKeyboard(parkingFragment, InputType.TYPE_CLASS_TEXT, scene)
        } else {
            setupSoftKeyboard(parkingFragment, InputType.TYPE_CLASS_NUMBER, scene)
        }
        // The select-zone hint is set only while the view model has no zone.
        if (!parkingFragment.viewModel().hasZone()) {
            parkingFragment.zoneHintView()?.text = parkingFragment.hostActivity()?.getString(
                R.string.select_zone,
                parkingFragment.viewModel().locationPhrase(parkingFragment.hostActivity()!!)
            )
        }

        // zone picker
        val zonePicker = scene?.sceneRoot?.findViewById<ZonePicker>(R.id.zonePicker)
        zonePicker?.let { picker ->
            parkingFragment.viewModel().locationPhrase(parkingFragment.hostActivity()!!)
                .let { picker.setLocationPhrase(it) }
        }
        zonePicker?.setListener(parkingFragment.zonePickerListener())
        parkingFragment.bindZonePicker(zonePicker)

        val nearbyAvailable = parkingFragment.locationState().isNearbyAvailable
        // Zone details, when present, decide whether nearby is enabled; otherwise the location
        // state's nearby availability decides.
        if (zoneDetails != null) {
            zonePicker?.setNearbyEnabled(zoneDetails.isNearbyEnabled)
        } else {
            zonePicker?.setNearbyEnabled(nearbyAvailable)
        }
        // Recent zones are set to an empty list first, so a state without a recent list leaves the
        // picker with none.
        zonePicker?.setRecentZones(emptyList())

        // Nearby zones are applied only when the state has a list. They are shown if either the
        // zone details enable nearby or nearby is available; otherwise an empty list is set.
        state.nearbyZones()?.let {
            zonePicker?.setLocationEnabled(state.isLocationEnabled())
            if (zoneDetails?.isNearbyEnabled == true || nearbyAvailable) {
                zonePicker?.setNearbyZones(it)
            } else {
                zonePicker?.setNearbyZones(emptyList())
            }
        }

        state.recentZones()?.let { zones -> zonePicker?.setRecentZones(zones) }

        scene?.sceneRoot?.findViewById<LoaderBar>(R.id.loader)?.hideLoader()
    }

    private fun setupSoftKeyboard(
        parkingFragment: ParkingScreen,
        inputType: Int,
        scene: Scene?
    ) {
        // Runs only when the scene has a hidden zone field. The field is made visible, given the
        // chosen input type, and the soft keyboard is opened on it.
        scene?.sceneRoot?.findViewById<EditText?>(R.id.hiddenZoneText)?.apply {
            // The screen's one watcher is taken off first, so a field bound again keeps a single one.
            removeTextChangedListener(parkingFragment.zoneTextWatcher())
            addTextChangedListener(parkingFragment.zoneTextWatcher())
            setTextIsSelectable(false)
            setInputType(inputType)
            visibility = View.VISIBLE
            SceneTransitions.showSoftKeyboard(this)
            // A click moves the cursor to the end of the typed text.
            setOnClickListener {
                this.setSelection(text.length)
            }
        }
        scene?.sceneRoot?.findViewById<EditText?>(R.id.hiddenZoneText).let {
            parkingFragment.bindZoneInput(it)
        }
        // Only the IME Done action submits and returns true; other actions return false and are
        // left to default handling.
        parkingFragment.zoneInputView()
            ?.setOnEditorActionListener { v, actionId, _ ->
                return@setOnEditorActionListener if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitZone(parkingFragment)
                    true
                } else {
                    false
                }
            }
    }

    private fun submitZone(parkingFragment: ParkingScreen) {
        val zone = parkingFragment.zoneInputView()?.text.toString()
        // The entry is logged before the empty check, so empty submissions are logged too.
        parkingFragment.analytics().logEvent("create_session_zone", bundleOf("zone_number" to zone))
        if (zone.isNotEmpty()) {
            parkingFragment.viewModel().submitZoneNumber(zone)
        } else {
            parkingFragment.showError(R.string.error_zone_does_not_exist)
        }
    }
}
