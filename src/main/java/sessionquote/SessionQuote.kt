package sessionquote

import android.widget.TextView
import app.telretix.ParkButtonBinder
import com.passportparking.mobile.parkomaha.R
import createsession.CreateSessionViewModel.CreateSessionState
import createsession.ParkingScreen
import format.CurrencyFormatter
import io.parking.core.ui.widgets.LoadingButton
import scenes.Scene

/** The quote can be paid the normal way: the Park button parks with it. */
fun showPaymentOptions(screen: ParkingScreen, state: CreateSessionState) {
    val scene = Scene.of(screen.binding().sceneContainer)
    scene?.container()?.findViewById<LoadingButton>(R.id.parkButton)?.button?.setOnClickListener {
        ParkButtonBinder.bindParkState(screen, state)
    }
}

/** Shows the quote's [total] in the quote's currency. */
fun showQuoteTotal(screen: ParkingScreen, total: Float, scene: Scene?) {
    val context = screen.contextOrNull() ?: return
    val currency = screen.viewModel().stateLiveData().value?.quote()?.currency ?: return
    scene?.container()?.findViewById<TextView>(R.id.quoteTotal)?.text = CurrencyFormatter.format(total, currency, context)
}
