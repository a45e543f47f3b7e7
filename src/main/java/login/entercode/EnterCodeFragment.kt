/*
 * Runs the login step where the user types a one-time code sent by SMS or email, or has it filled
 * in from an SMS, and then sends them on to PIN entry. initPayments must run before onViewCreated:
 * it injects the view model, loads the screen arguments into it, creates the lateinit bottom sheet
 * view model and starts the SMS retriever. onViewCreated then wires views to the view model's
 * LiveData and to Rx click streams. Verification starts from the verify button, the keyboard Done
 * action or the view model's autoSubmit signal, and each of these goes through observeAuthState.
 * The "didn't receive" button opens a bottom sheet whose chosen option comes back through an
 * activity-scoped view model.
 */
package login.entercode

import bottomsheet.BottomSheetOptionsDialog
import bottomsheet.BottomSheetOptionsViewModel
import app.payment.ui.BasePaymentController
import app.ui.binding.ViewEnterCodeBinding
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.telephony.PhoneNumberUtils
import android.text.InputType
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.auth.api.phone.SmsRetrieverClient
import com.passportparking.mobile.parkomaha.R
import viewbinding.viewBinding
import di.Injector
import extensions.addDisposable
import extensions.afterTextChanged
import extensions.clicks
import extensions.hideKeyboard
import navigation.NavigationEventHandler
import logging.Logger
import notification.SnackbarBuilder
import notification.SnackbarMessage
import io.parking.core.data.Status
import io.parking.core.data.reObserve
import io.parking.core.data.auth.AuthService
import io.parking.core.data.auth.CredentialException
import io.parking.core.data.auth.InvalidInputException
import io.parking.core.data.auth.UnknownErrorException
import io.parking.core.data.auth.WrongCredentialException
import io.parking.core.ui.scenes.login.multifactor.SmsCodeBroadcastReceiver
import javax.inject.Inject
import login.entercode.EnterCodeViewModel.VerifyResult.AuthMethodKind
import pinentry.PinEntryController
import pinentry.PinEntryViewModel

/**
 * The bundle is built by newInstance and read back in initPayments under the keys "value", "iso"
 * and "authMethod".
 */
class EnterCodeFragment(args: Bundle) : BasePaymentController(args) {

    val enterCodeBinding by viewBinding(ViewEnterCodeBinding::bind)
    /**
     * Also returned as the controller name.
     */
    private val screenName = "login_code_entry"
    @Inject lateinit var viewModel: EnterCodeViewModel
    @Inject lateinit var navigationEventHandler: NavigationEventHandler
    private lateinit var bottomSheetOptionsListViewModel: BottomSheetOptionsViewModel
    /**
     * Assigned in initSmsRetriever, which initPayments calls, so it is set before any view exists.
     */
    private lateinit var smsClient: SmsRetrieverClient

    override fun getControllerName(): String = screenName

    companion object {
        /**
         * The keys written here must match those read in initPayments. There, value is required
         * and a null throws, while isoCode may be null, which leaves a phone contact unformatted.
         */
        fun newInstance(value: String, isoCode: String?, authMethod: AuthService.Method): EnterCodeFragment {
            return EnterCodeFragment(Bundle().also {
                it.putString("value", value)
                it.putString("iso", isoCode)
                it.putSerializable("authMethod", authMethod)
            })
        }
    }

    /**
     * Fills the code field with the first run of three to six digits in the autofill SMS. For
     * "Your code is 48213, valid 10 min" the match is 48213, since "10" has only two digits. An
     * eight-digit run yields only its first six. A missing extra becomes the text "null", which
     * has no digits, so the field is left unchanged.
     */
    private val smsReceiver: BroadcastReceiver = object:BroadcastReceiver(){
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) return
            val message = intent.getStringExtra(SmsCodeBroadcastReceiver.INTENT_EXTRA_SMS_MESSAGE).toString()
            val pattern = "(\\d{3,6})".toRegex()
            val match = pattern.find(message)
            if (match != null) {
                val autoFilledCode = match.groupValues[1]
                enterCodeBinding.codeField.setCode(autoFilledCode)
            }
        }
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.view_enter_code, container, false)
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        setupToolbar(enterCodeBinding.toolbar)

        enterCodeBinding.instructionsText.text = activity?.getString(R.string.mfa_enter_instructions, getFormattedContact())
        // Any method other than EMAIL is labelled as SMS, both on this button and in the option
        // list below.
        val method = if (viewModel.authMethod == AuthService.Method.EMAIL) activity?.getString(R.string.email) else activity?.getString(R.string.sms_short)
        enterCodeBinding.mfaButton.text = activity?.getString(R.string.mfa_didnt_receive, method)
        disposables.addDisposable(enterCodeBinding.mfaButton.clicks().subscribe {
            val optionItems = if(viewModel.authMethod == AuthService.Method.EMAIL){
                analytics.logEvent("login_no_email")
                emailOptions
            }
            else {
                analytics.logEvent("login_no_sms")
                phoneOptions
            }
            val bottomSheetOptionsDialog = BottomSheetOptionsDialog.newInstance(optionItems)
            // The cast assumes the host activity is an AppCompatActivity. The choice made in the
            // sheet comes back through bottomSheetOptionsListViewModel, not through this dialog
            // object.
            bottomSheetOptionsDialog.show((activity as AppCompatActivity).supportFragmentManager, "bottom sheet")
        })

        // Each edit is sent to the view model, which decides when to raise autoSubmit.
        disposables.addDisposable(enterCodeBinding.codeField.codeChanges().subscribe { viewModel.onCodeChanged(it) })

        // This is one of three triggers for verification, along with the verify button and the IME
        // Done action. Each trigger calls observeAuthState, which starts a new verify request.
        viewModel.autoSubmit.reObserve(this, autoSubmitObserver)
        disposables.addDisposable(enterCodeBinding.verifyButton.button?.clicks()?.subscribe {
            observeAuthState()
        })
        viewModel.loading.reObserve(this, ::updateLoading)
        enterCodeBinding.verifyButton.setButtonText(activity?.getString(R.string.button_text_verify))
        // A non-null error shows a message and marks the field. Null hides the message and clears
        // the error state.
        viewModel.credentialError.reObserve(this, credentialErrorObserver)

        // The selected option arrives as the string resource id of the chosen item, and
        // optionsObserver routes it to onOptionSelected.
        bottomSheetOptionsListViewModel.selectedOption().observe(this, optionsObserver)

        enterCodeBinding.editPinHidden.setOnEditorActionListener(::handleEditorAction)
        enterCodeBinding.editPinHidden.setOnFocusChangeListener(::handleFocusChange)
    }

    /**
     * Each item's string resource doubles as its id. onOptionSelected matches on these same ids,
     * so renaming a string here means changing it there too.
     */
    private val phoneOptions = arrayListOf(
        BottomSheetOptionsDialog.OptionItem(R.drawable.ic_message, R.string.resend_text),
        BottomSheetOptionsDialog.OptionItem(R.drawable.ic_update, R.string.change_phone_number),
        BottomSheetOptionsDialog.OptionItem(R.drawable.ic_call, R.string.call_me),
    )

    private val emailOptions = arrayListOf(
        BottomSheetOptionsDialog.OptionItem(R.drawable.ic_message, R.string.resend_email),
        BottomSheetOptionsDialog.OptionItem(R.drawable.ic_update, R.string.change_email),
    )

    private val autoSubmitObserver = Observer<Boolean> { onAutoSubmit(it) }
    private val credentialErrorObserver = Observer<CredentialException?> { showCredentialError(it) }
    private val resendStatusObserver = Observer<Status> { handleResendStatus(it) }
    private val callStatusObserver = Observer<Status> { handleCallStatus(it) }
    private val optionsObserver = Observer<Int> { onOptionSelected(it) }

    /**
     * Resend and call requests are observed for their status. Both "change" options go to the same
     * changeContact navigation. A null or unknown id does nothing.
     */
    private fun onOptionSelected(option: Int?) {
        when (option) {
            R.string.resend_text -> {
                analytics.logEvent("login_resend_sms")
                observeResendStatus()
            }
            R.string.change_phone_number -> {
                analytics.logEvent("login_change_phone")
                navigationEventHandler.changeContact(router)
            }
            R.string.call_me -> {
                analytics.logEvent("login_call_me")
                observeCallStatus()
            }
            R.string.resend_email -> {
                analytics.logEvent("login_resend_email")
                observeResendStatus()
            }
            R.string.change_email -> {
                analytics.logEvent("login_change_email")
                navigationEventHandler.changeContact(router)
            }
        }
    }

    private fun observeCallStatus() {
        viewModel.requestCall().reObserve(this, callStatusObserver)
    }

    /**
     * Only SUCCESS and ERROR give feedback. Any other status is ignored, and so is null.
     */
    private fun handleCallStatus(status: Status?) {
        if (status == null) return
        when(status) {
            Status.SUCCESS -> {
                // If there is no activity, the text falls back to empty and the snackbar is
                // skipped.
                val text = activity?.getString(R.string.call_initiated, getFormattedContact()) ?: ""
                val snackbarMessage = SnackbarMessage.create(text)
                activity?.let { SnackbarBuilder(it).setMessage(snackbarMessage).show() }
            }
            Status.ERROR -> showError(R.string.error_receive_code)
            else -> {} // Do nothing
        }
    }

    /**
     * Each call makes a fresh verify request and observes its result. An EXISTING account opens
     * PIN entry in Enter mode with the extra true flag, and a NEW one opens it in Create mode.
     * Both receive the temporary password from the result. A null result or any other kind leaves
     * the screen as it is.
     */
    private fun observeAuthState() {
        val state = viewModel.verify()
        state.observe(this) {
            when (it?.kind) {
                AuthMethodKind.EXISTING -> {
                    navigationEventHandler.navigateToPinEntry(router, viewModel.authMethod, viewModel.value, it.tempPassword, true, mode = PinEntryViewModel.Mode.Enter)
                }
                AuthMethodKind.NEW -> {
                    navigationEventHandler.navigateToPinEntry(router, viewModel.authMethod, viewModel.value, it.tempPassword, mode = PinEntryViewModel.Mode.Create)
                }
                else -> {}
            }
        }
    }

    private fun getFormattedContact(): String {
        // Only a phone contact with a known country code is reformatted. Separators are stripped
        // first so the number is formatted from its digits alone. A number that cannot be
        // formatted for that country, and any other contact, is shown as entered.
        return if (viewModel.authMethod == AuthService.Method.PHONE && viewModel.isoCode != null){
            PhoneNumberUtils.formatNumber(PhoneNumberUtils.stripSeparators(viewModel.value), viewModel.isoCode) ?: viewModel.value
        }
        else {
            viewModel.value
        }
    }

    private fun observeResendStatus() {
        viewModel.resendCode().reObserve(this, resendStatusObserver)
    }

    /**
     * Mirrors handleCallStatus but with a "code sent" message. Any status other than SUCCESS or
     * ERROR is ignored.
     */
    private fun handleResendStatus(status: Status?) {
        if (status == null) return
        when (status) {
            Status.SUCCESS -> {
                val text = activity?.getString(R.string.code_sent, getFormattedContact()) ?: ""
                val snackbarMessage = SnackbarMessage.create(text)
                activity?.let { SnackbarBuilder(it).setMessage(snackbarMessage).show() }
            }
            Status.ERROR -> showError(R.string.error_receive_code)
            else -> {} // Do nothing
        }
    }

    /**
     * A wrong code and a badly formed code both clear the visible and hidden inputs so the user
     * starts over. The second names the expected length from desiredLength. An unknown error keeps
     * the entered code so the user can press verify again without retyping.
     */
    private fun showCredentialError(e: CredentialException?) {
        when (e) {
            is WrongCredentialException -> {
                analytics.logEvent("login_incorrect_code", null)
                enterCodeBinding.errorText.text = activity?.getString(R.string.error_invalid_code)
                enterCodeBinding.errorText.visibility = View.VISIBLE
                enterCodeBinding.codeField.clearCode()
                enterCodeBinding.editPinHidden.text?.clear()
                enterCodeBinding.codeField.error = true
            }
            is InvalidInputException -> {
                enterCodeBinding.errorText.text = activity?.getString(R.string.invalid_code, e.desiredLength)
                enterCodeBinding.errorText.visibility = View.VISIBLE
                enterCodeBinding.codeField.clearCode()
                enterCodeBinding.editPinHidden.text?.clear()
                enterCodeBinding.codeField.error = true
            }
            is UnknownErrorException -> {
                enterCodeBinding.errorText.text = activity?.getString(R.string.error_verify_code)
                enterCodeBinding.errorText.visibility = View.VISIBLE
                enterCodeBinding.codeField.error = true
            }
            null -> {
                enterCodeBinding.errorText.visibility = View.GONE
                enterCodeBinding.codeField.error = false
            }
        }
    }

    /**
     * Only an explicit true starts verification. False and null are ignored.
     */
    private fun onAutoSubmit(shouldSubmit: Boolean?) {
        if (shouldSubmit == true) {
            observeAuthState()
        }
    }

    /**
     * Null is treated as not loading, so the spinner is hidden.
     */
    private fun updateLoading(showSpinner: Boolean?) {
        enterCodeBinding.verifyButton.setLoading(showSpinner ?: false)
    }

    /**
     * Returning true consumes the Done action after starting verification. Other actions return
     * false and keep their default handling.
     */
    private fun handleEditorAction(view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        return if (actionId == EditorInfo.IME_ACTION_DONE) {
            observeAuthState()
            true
        } else {
            false
        }
    }

    /**
     * Focus gained and focus lost both reset the hidden input.
     */
    private fun handleFocusChange(view: View?, hasFocus: Boolean) {
        setupHiddenInput()
    }

    /**
     * The hidden field takes numeric, masked input with the keyboard hidden, and mirrors what is
     * typed into the visible code field.
     */
    private fun setupHiddenInput() {
        enterCodeBinding.editPinHidden.text?.clear()
        enterCodeBinding.editPinHidden.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        enterCodeBinding.editPinHidden.hideKeyboard()
        enterCodeBinding.editPinHidden.text?.length?.let { // move the cursor to the end of the hidden input
            enterCodeBinding.editPinHidden.setSelection(it)
        }
        enterCodeBinding.editPinHidden.afterTextChanged { text, _, _, _ ->
            when {
                // Non-blank text is copied whole into the code field. Null or whitespace-only text
                // clears it.
                text != null && !text.isBlank() -> {
                    enterCodeBinding.codeField.setCode(text.toString())
                }
                else -> enterCodeBinding.codeField.clearCode()
            }
        }
    }

    /**
     * Injection must come first because viewModel is lateinit and setUp is called on it right
     * after.
     */
    override fun initPayments() {
        super.initPayments()

        Injector.inject(this)

        // A missing authMethod makes this cast throw, just as a missing value throws below.
        val authMethod = args.getSerializable("authMethod") as AuthService.Method
        val value = args.getString("value") ?: throw IllegalArgumentException("Value should not be null")
        val isoCode: String? = args.getString("iso")
        viewModel.setUp(authMethod, value, isoCode)
        // Scoped to the activity, so anything in the same activity that asks for
        // BottomSheetOptionsViewModel gets this same instance.
        bottomSheetOptionsListViewModel = ViewModelProvider(activity as FragmentActivity).get(BottomSheetOptionsViewModel::class.java)

        initSmsRetriever()
    }

    private fun initSmsRetriever() {
            smsClient = SmsRetriever.getClient(activity as FragmentActivity)
            val task = smsClient.startSmsRetriever()
            // The receiver is registered only after the retriever has started, and only while the
            // view is there (onDestroyView unregisters it). On failure, codes must be typed by hand.
            task.addOnSuccessListener {
                if (view != null) LocalBroadcastManager.getInstance(activity as Context).registerReceiver(smsReceiver, IntentFilter(SmsCodeBroadcastReceiver.INTENT_ACTION_SMS_AUTOFILL))
            }
            // A failure is only logged, and the code must then be typed by hand.
            task.addOnFailureListener{ e -> logError(e) }
    }

    private fun logError(e: Exception){
        Logger.d(e)
    }

    override fun onDestroyView(view: View) {
            // This pairs with the registration in initSmsRetriever, so no receiver is left
            // pointing at this fragment's binding once its view is gone.
            activity?.let { LocalBroadcastManager.getInstance(it).unregisterReceiver(smsReceiver) }
            super.onDestroyView(view)
    }
}
