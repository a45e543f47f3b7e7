/*
 * Resolves the onboarding views as soon as the binding is built, because the property initializers
 * run in the private constructor that bind calls. rootView, a constructor property, is set before
 * any of them.
 */
package app.ui.binding

import android.view.View
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.passportparking.mobile.parkomaha.R
import io.parking.core.ui.widgets.LoadingButton
import io.parking.core.ui.widgets.payment.PaymentSelector

/** Binding of `view_new_wallet_onboarding`: choosing the first wallet during onboarding. */
class ViewNewWalletOnboardingBinding private constructor(private val rootView: View) : ViewBinding {
    val pbOffers: LoadingButton = find(R.id.pbOffers)
    /**
     * The included row's root is found first, then OfferAmountBinding looks up the amount text and
     * the clickable row inside that root.
     */
    val dPaymentView: OfferAmountBinding = OfferAmountBinding(find(R.id.dPaymentView))
    val walletInfoText: TextView = find(R.id.walletInfoText)
    val paymentSelector: PaymentSelector = find(R.id.paymentSelector)

    /** The included reload amount row: the amount and the row that opens the amount picker. */
    class OfferAmountBinding(val root: View) {
        val tvOfferAmount: TextView = root.findViewById(R.id.tvOfferAmount)
        val layoutOfferAmount: View = root.findViewById(R.id.layoutOfferAmount)
    }

    /**
     * Fails with the resource name of the missing id, for example the entry name of R.id.pbOffers,
     * so the message points at the layout.
     */
    private fun <T : View> find(id: Int): T = rootView.findViewById(id)
        ?: throw NullPointerException("Missing required view with ID: " + rootView.resources.getResourceName(id))

    override fun getRoot(): View = rootView

    companion object {
        @JvmStatic
        fun bind(view: View) = ViewNewWalletOnboardingBinding(view)
    }
}
