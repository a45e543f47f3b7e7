/*
 * Binds the payment-method list screen: the app bar, the load-state views and the list. Each is
 * looked up once, when bind builds the object.
 */
package io.parking.core.databinding

import android.view.View
import androidx.viewbinding.ViewBinding
import app.ui.binding.AppBarBinding
import com.passportparking.mobile.parkomaha.R
import io.parking.core.ui.widgets.EmptyViewRecyclerView
import io.parking.core.ui.widgets.StatusViews

/** Binding of `view_payment_list`: the account's payment methods. */
class ViewPaymentListBinding private constructor(private val rootView: View) : ViewBinding {
    /**
     * The included app bar gets its own binding, so its inner views are reached through
     * viewAppBar.
     */
    val viewAppBar: AppBarBinding = AppBarBinding.bind(rootView.findViewById(R.id.viewAppBar))
    val statusViews: StatusViews = rootView.findViewById(R.id.statusViews)
    val recycler: EmptyViewRecyclerView = rootView.findViewById(R.id.recycler)

    override fun getRoot(): View = rootView

    companion object {
        @JvmStatic
        fun bind(view: View) = ViewPaymentListBinding(view)
    }
}
