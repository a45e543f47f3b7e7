package app.extensions

import android.app.Activity
import android.view.View
import com.visa.SensoryBrandingView
import io.parking.core.data.payments.cards.Card

/** Shows the card brand's animation over the screen, then hides it and calls [onDone]. */
fun animateBranding(view: SensoryBrandingView, activity: Activity?, card: Card?, onDone: () -> Unit) {
    view.visibility = View.VISIBLE
    view.animate { _ ->
        view.visibility = View.GONE
        onDone()
    }
}
