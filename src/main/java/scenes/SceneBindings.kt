package scenes

import android.view.View
import android.widget.TextView
import androidx.transition.Scene
import com.passportparking.mobile.parkomaha.R
import createsession.ParkingScreen
import format.CurrencyFormatter
import io.parking.core.data.zone.Zone

/** Shows the zone's number and name in the scene. */
fun ParkingScreen.bindZone(zone: Zone, scene: Scene) {
    scene.sceneRoot.findViewById<TextView>(R.id.zoneText)?.text = zone.number
    scene.sceneRoot.findViewById<TextView>(R.id.zoneTitleTextView)?.text = zoneTitleText(viewModel().state.value ?: return)
}

/** The info button opens the zone's full information. */
fun ParkingScreen.bindSceneActions(scene: Scene) {
    scene.sceneRoot.findViewById<View>(R.id.infoButton)?.setOnClickListener {
        viewModel().state.value?.zone?.let { showZoneInfo(it) }
    }
}

/** Shows [fee] in the rate's currency. */
fun ParkingScreen.setFee(fee: Float, scene: Scene) {
    val context = contextOrNull() ?: return
    val currency = viewModel().state.value?.rate?.currency ?: return
    scene.sceneRoot.findViewById<TextView>(R.id.quoteTotal)?.text = CurrencyFormatter.format(fee, currency, context)
}

/** Shows [fee]; a fee from the fee increments has all fees included, else fees are added later. */
fun ParkingScreen.updateFee(fee: Float, scene: Scene, fromFeeIncrements: Boolean) {
    setFee(fee, scene)
    scene.sceneRoot.findViewById<TextView>(R.id.feeNote)?.setText(
        if (fromFeeIncrements) R.string.create_session_fees_included else R.string.create_session_fees_extra
    )
}
