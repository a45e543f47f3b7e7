/*
 * Binds an already inflated payment-method list view. The toolbar, title, empty-state widget and
 * recycler are looked up once in the constructor, and callers use them as properties.
 */
package app.ui.binding

import android.view.View
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.google.android.material.appbar.MaterialToolbar
import com.passportparking.mobile.parkomaha.R
import io.parking.core.ui.widgets.EmptyViewRecyclerView
import io.parking.core.ui.widgets.StatusViews

/** Binding of `view_checkout_payment_list`: the checkout's choice of payment method. */
class ViewCheckoutPaymentListBinding private constructor(private val rootView: View) : ViewBinding {
    val toolbar: MaterialToolbar = rootView.findViewById(R.id.toolbar)
    val title: TextView = rootView.findViewById(R.id.title)
    val paymentEmptyView: StatusViews = rootView.findViewById(R.id.paymentEmptyView)
    val recycler: EmptyViewRecyclerView = rootView.findViewById(R.id.recycler)

    override fun getRoot(): View = rootView

    companion object {
        /**
         * No inflation happens here. The caller supplies the inflated view, and every id is
         * searched under it when the binding is built.
         */
        @JvmStatic
        fun bind(view: View) = ViewCheckoutPaymentListBinding(view)
    }
}
