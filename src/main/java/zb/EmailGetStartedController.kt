/*
 * Reads one contact string, treats it as an e-mail if it contains "@" and as a phone number
 * otherwise, and validates it by that choice before anything is sent. A valid contact goes with
 * its method to authClient.requestCode while the button shows loading. On the first final result
 * the screen either pushes the code-entry screen with the contact, the default locale's country
 * and the method, or shows an error. Phone numbers are checked with libphonenumber, using the
 * default locale's country for numbers written without "+".
 */
package zb

import android.os.Bundle
import android.telephony.PhoneNumberUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.lifecycle.Observer
import app.payment.ui.BasePaymentController
import com.bluelinelabs.conductor.RouterTransaction
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.textfield.TextInputLayout
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.passportparking.mobile.parkomaha.R
import di.Injector
import helpers.isValidEmail
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.auth.AuthClient
import io.parking.core.data.auth.AuthService
import io.parking.core.ui.widgets.LoadingButton
import login.entercode.EnterCodeFragment
import webview.withChangeHandlers
import java.util.Locale
import javax.inject.Inject

/**
 * Get started: asks for the phone number or e-mail address to sign in with and has the sign-in
 * code sent there (an address with "@" is an e-mail), then asks for the code. A contact that is
 * neither is refused with an error and nothing is sent.
 */
class EmailGetStartedController(args: Bundle) : BasePaymentController(args) {
    @Inject lateinit var authClient: AuthClient

    override fun getControllerName(): String = "login_get_started"

    /**
     * authClient is lateinit and is injected only here, after super.initPayments.
     */
    override fun initPayments() {
        super.initPayments()
        Injector.inject(this)
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View =
        inflater.inflate(R.layout.view_get_started, container, false)

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        setupToolbar(view.findViewById<MaterialToolbar>(R.id.toolbar))
        val input = view.findViewById<TextInputLayout>(R.id.contactInputLayout)
        val button = view.findViewById<LoadingButton>(R.id.sendCodeButton)
        button.button.setOnClickListener {
            // The text is trimmed, so a contact of only spaces counts as empty.
            val value = view.findViewById<EditText>(R.id.contactEditText).text.toString().trim()
            // Any "@" makes the method EMAIL, so the phone check never runs on such input. An
            // empty value falls to PHONE but is caught by the first rule below.
            val method = if (value.contains("@")) AuthService.Method.EMAIL else AuthService.Method.PHONE
            // The rules are tried in order and the first match picks the message. For example,
            // "12" is not empty and has no "@", so it is judged only as a phone number.
            val error = when {
                value.isEmpty() -> R.string.error_contact_required
                method == AuthService.Method.EMAIL && !value.isValidEmail() -> R.string.error_invalid_email_address
                method == AuthService.Method.PHONE && !isPhoneNumber(value) -> R.string.invalid_phone_number
                else -> null
            }
            // A null error clears any message left from an earlier tap.
            input.error = error?.let { getString(it) }
            if (error != null) return@setOnClickListener
            button.setLoading(true)
            // Each tap that passes validation adds its own observer to a new request, tied to this
            // controller's lifecycle.
            authClient.requestCode(method, value).observe(this, object : Observer<Resource<Void>> {
                override fun onChanged(resource: Resource<Void>) {
                    // Loading values are skipped, so the button stays in its loading state until a
                    // final status arrives.
                    if (resource.status == Status.LOADING) return
                    button.setLoading(false)
                    if (resource.status == Status.SUCCESS) {
                        router.pushController(
                            RouterTransaction.with(EnterCodeFragment.newInstance(value, Locale.getDefault().country, method)).withChangeHandlers()
                        )
                    } else {
                        // Any final status other than SUCCESS shows the same receive-code error,
                        // and the screen stays open.
                        showError(R.string.error_receive_code)
                    }
                }
            })
        }
    }

    /** A number that libphonenumber can read from its digits, in the device's country unless it starts with "+". */
    private fun isPhoneNumber(value: String): Boolean = try {
        // Separators are stripped before parsing. isPossibleNumber judges mainly by length, so a
        // possible number need not be an assigned one, and a parse failure counts as not a number.
        val util = PhoneNumberUtil.getInstance()
        util.isPossibleNumber(util.parse(PhoneNumberUtils.stripSeparators(value), Locale.getDefault().country))
    } catch (e: NumberParseException) {
        false
    }

    companion object {
        fun create(fbAvailable: Boolean): EmailGetStartedController =
            EmailGetStartedController(Bundle().apply { putBoolean("fbAvailable", fbAvailable) })
    }
}
