/*
 * Finds the four views of the payment-details layout once, at construction. If any of them is
 * missing it throws, naming the missing ID. bind only wraps an existing view and inflates nothing.
 */
package databinding

import android.view.View
import androidx.viewbinding.ViewBinding
import com.google.android.material.appbar.MaterialToolbar
import com.passportparking.mobile.parkomaha.R
import io.parking.core.ui.widgets.LoadingButton
import io.parking.core.ui.widgets.payment.PaymentSelector
import io.parking.core.ui.widgets.summary.SummaryView

/** Binding of `view_payment_details`: paying for a new wallet during onboarding. */
class ViewPaymentDetailsBinding private constructor(private val rootView: View) : ViewBinding {
    val toolbar: MaterialToolbar = find(R.id.toolbar)
    val paymentItemView: PaymentSelector = find(R.id.paymentItemView)
    val payButton: LoadingButton = find(R.id.payButton)
    val summaryView: SummaryView = find(R.id.summaryView)

    /**
     * findViewById gives null when no descendant has the id, so a layout that lacks one fails in
     * bind, not at first use.
     */
    private fun <T : View> find(id: Int): T = rootView.findViewById(id)
        ?: throw NullPointerException("Missing required view with ID: " + rootView.resources.getResourceName(id))

    override fun getRoot(): View = rootView

    companion object {
        @JvmStatic
        fun bind(view: View) = ViewPaymentDetailsBinding(view)
    }
}
