package extensions

import android.app.Activity
import android.view.View
import com.visa.SensoryBrandingView
import io.parking.core.data.payments.cards.Card

/** Shows the card network's sensory branding animation for [card], then runs [onDone]. */
fun SensoryBrandingView.playSensoryBranding(activity: Activity?, card: Card?, onDone: () -> Unit) {
    visibility = View.VISIBLE
    animate { onDone() }
}
