package payment

import android.view.View
import android.widget.TextView
import app.checkout.ConfirmPaymentController
import com.passportparking.mobile.parkomaha.R
import io.parking.core.data.quote.Quote

/** Fills the confirm screen's parts that come from the quote and the screen's arguments. */
object PaymentActions {
    /** Editing the parking is offered for a new session only. */
    fun updateQuoteActions(controller: ConfirmPaymentController, quote: Quote, view: View) {
        view.findViewById<View>(R.id.editParkingButton)?.visibility = if (controller.extendingSession) View.GONE else View.VISIBLE
    }

    /** The zone and the space or plate that the quote is for. */
    fun updateQuoteDetails(controller: ConfirmPaymentController, quote: Quote, view: View) {
        val args = controller.args
        val zone = listOfNotNull(args.getString("BUNDLE_ZONE_NAME"), args.getString("BUNDLE_ZONE_NUMBER")).filter { it.isNotEmpty() }
        view.findViewById<TextView>(R.id.zoneInfo)?.text = (zone + listOfNotNull(args.getString("BUNDLE_SPACE_OR_LPN")).filter { it.isNotEmpty() }).joinToString(" · ")
    }
}
