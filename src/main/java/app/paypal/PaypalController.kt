package app.paypal

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.payment.ui.BasePaymentController
import app.ui.binding.PaypalWebViewBinding
import com.passportparking.mobile.parkomaha.R
import viewbinding.viewBinding

/**
 * The PayPal screen, on PaypalWebViewBinding. PayPal is a billing service that this
 * project cannot reach: in place of PayPal's web flow, a plain stand-in page says that no PayPal account
 * can be linked here, and nothing is linked or paid.
 */
class PaypalController(args: Bundle = Bundle()) : BasePaymentController(args) {
    private val binding by viewBinding(PaypalWebViewBinding::bind)

    override fun getControllerName() = "paypal"

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View =
        inflater.inflate(R.layout.view_paypal_web_view, container, false)

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        setupToolbar(binding.toolbar, true)
        binding.title.text = getString(R.string.paypal)
        binding.paypalWebview.loadData(getString(R.string.paypal_not_available), "text/html", "utf-8")
        binding.webViewLoader.visibility = View.GONE
    }
}
