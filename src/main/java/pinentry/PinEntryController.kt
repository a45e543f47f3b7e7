/*
 * Shows one screen that takes a login PIN, lets the user reset it, or has them create and confirm
 * a new one. Which of these it does depends on the view model's mode, restored from the Bundle.
 * Digits typed into the hidden edit field are copied into pinCodeView, and each code pinCodeView
 * emits goes to the view model. The view model's LiveData then drives the screen: the mode sets
 * the texts, errors are shown, submitEnabled may auto-submit, and authenticated leads to
 * navigation or a terms fetch. submitPin moves the flow on: Create goes to ConfirmRegister and
 * then register, Reset goes to ConfirmReset and then confirmReset, and Enter logs in.
 */
package pinentry

import analytics.Analytics
import android.content.Context
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import androidx.lifecycle.Observer
import app.payment.ui.BasePaymentController
import viewbinding.viewBinding
import com.passportparking.mobile.parkomaha.R
import dialogs.AlertDialogBuilder
import documents.DocumentAcceptViewModel
import extensions.addDisposable
import extensions.clicks
import extensions.onTextChange
import extensions.showKeyboard
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.auth.AuthService.Method
import io.parking.core.data.auth.InvalidInputException
import io.parking.core.data.auth.MismatchedInputException
import io.parking.core.data.auth.WeakCredentialException
import io.parking.core.data.auth.WrongCredentialException
import io.parking.core.data.reObserve
import io.parking.core.data.termsconditions.TermsAndConditions
import io.parking.core.databinding.ViewPinEntryBinding
import javax.inject.Inject
import navigation.PinEntryNavigationHandler
import pinentry.PinEntryViewModel.Mode
import storage.Preferences
import tracking.Tracking

/**
 * View Controller that allows the user to enter their login PIN in order to authenticate.
 */
class PinEntryController(args: Bundle) : BasePaymentController(args) {

    @Inject
    lateinit var viewModel: PinEntryViewModel

    override fun getControllerName() = "login_enter_pin"

    /**
     * If the entry is missing or is not a Method, this cast throws while the controller is being
     * built.
     */
    private val method = args.getSerializable("method") as Method
    /**
     * The identifier sent with login, register and confirmReset; a Bundle without it can't build
     * the controller.
     */
    private val value = args.getString("value")
        ?: throw IllegalArgumentException("Value should not be null")
    /**
     * When built through create this is never null: it is an empty string if no temporary password
     * was given.
     */
    private val tempPassword = args.getString("tempPassword")
    private val fromAutoLogin = args.getBoolean("fromAutoLogin")

    @Inject
    lateinit var navigationEventHandler: PinEntryNavigationHandler
    @Inject
    lateinit var termsViewModel: DocumentAcceptViewModel
    @Inject
    lateinit var preferences: Preferences

    /**
     * Keeps the view model's loading flag in step with the terms fetch. When the fetch succeeds
     * with data, the terms are accepted and TermsErrorHandler navigates home on completion or on
     * error. A success with no data, or an error, goes straight home.
     */
    private val termsObserver = Observer<Resource<List<TermsAndConditions>>> { resource ->
        when (resource.status) {
            Status.SUCCESS -> {
                viewModel.loading.postValue(false)
                val data = resource.data
                if (data != null) {
                    termsViewModel.acceptTerms(data)
                        .subscribe(TermsErrorHandler(this))
                } else {
                    navigationEventHandler.navigateToHome(router)
                }
            }

            Status.ERROR -> {
                viewModel.loading.postValue(false)
                navigationEventHandler.navigateToHome(router)
            }

            Status.LOADING -> {
                viewModel.loading.postValue(true)
            }
        }
    }

    /**
     * Bound lazily from the view through PinBindingFactory, so it is used only after the view
     * exists.
     */
    val pinEntryBinding by viewBinding(PinBindingFactory)

    companion object {
        fun create(
            method: Method,
            value: String,
            tempPassword: String?,
            fromAutoLogin: Boolean,
            mode: Mode
        ): PinEntryController {
            // The mode is stored as its ordinal and turned back into a Mode by index in
            // onViewCreated. Reordering the Mode constants therefore changes which mode a given
            // Bundle opens in.
            return PinEntryController(Bundle()
                .apply {
                    putSerializable("method", method)
                    putString("value", value)
                    putString("tempPassword", tempPassword.orEmpty())
                    putBoolean("fromAutoLogin", fromAutoLogin)
                    putInt("MODE", mode.ordinal)
                })
        }
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View =
        inflater.inflate(R.layout.view_pin_entry, container, false)

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        with(pinEntryBinding) {
            setupToolbar(toolbar, overrideBack = true)
            // Set synchronously before observing, so the mode observer's first call already sees
            // the mode from the Bundle.
            viewModel.mode.value =
                    Mode.values()[args.getInt("MODE")]
            // Each mode change clears both the code view and the hidden field, so digits from the
            // previous step never carry over, for example from Create into ConfirmRegister.
            viewModel.mode.observe(this@PinEntryController) { mode ->
                pinCodeView.clear()
                editPinHidden.text.clear()
                when (mode) {

                    Mode.Enter -> {
                        instructionText.text = activity?.getString(R.string.enter_pin_instruction)
                        titleText.text = activity?.getString(R.string.login)

                        submitButton.setButtonText(activity?.getString(R.string.button_login))
                        resetButton.visibility = View.VISIBLE
                        resetButton.text = activity?.resources?.getString(R.string.reset_pin)

                        // If the user came from auto-login, reset shows the authentication error
                        // dialog, which sends them back to their sign-in method. Otherwise a
                        // confirmation dialog appears, and continuing switches to Reset mode.
                        resetButton.clicks()
                            .subscribe {
                                if (fromAutoLogin) {
                                    showAuthErrorDialog()
                                } else {
                                    Tracking.logEvent(analytics, "login_reset_pin")

                                    val builder = activity?.let { AlertDialogBuilder(it) }
                                    // Posting Reset runs the mode observer again, which clears the
                                    // fields and shows the reset texts.
                                    builder?.setPositiveButton(R.string.button_text_continue) { dialog, _ ->
                                        dialog.dismiss()
                                        // Continue on the reset page
                                        viewModel.mode.postValue(Mode.Reset)
                                    }
                                        ?.setNegativeButton(R.string.cancel) { dialog, _ ->
                                            dialog.cancel()
                                        }
                                    val dialogView = View.inflate(
                                        activity as Context,
                                        R.layout.view_pin_reset_dialog,
                                        null
                                    )
                                    builder?.setView(dialogView)
                                        ?.create()
                                        ?.show()
                                }
                            }
                    }
                    Mode.Reset -> {
                        instructionText.text = activity?.getString(R.string.reset_pin_instruction)
                        titleText.text = activity?.getString(R.string.reset_pin)
                        submitButton.setButtonText(activity?.getString(R.string.reset_pin))
                        // Passing null hides the error text and takes pinCodeView out of its error
                        // state.
                        showError(null)
                        resetButton.visibility = View.INVISIBLE
                    }
                    Mode.Create -> {
                        instructionText.text = activity?.getString(R.string.create_pin_instructions)
                        titleText.text = activity?.getString(R.string.page_title_create_pin)
                        submitButton.setButtonText(activity?.getString(R.string.button_text_continue))
                        resetButton.visibility = View.INVISIBLE
                    }
                    Mode.ConfirmRegister, Mode.ConfirmReset -> {
                        titleText.text = activity?.getString(R.string.page_title_confirm_pin)
                        instructionText.text = activity?.getString(R.string.confirm_pin_instructions)
                        submitButton.setButtonText(activity?.getString(R.string.confirm))

                        resetButton.visibility = View.INVISIBLE
                    }
                }
            }

            viewModel.error.observe(this@PinEntryController) { ex ->
                showError(ex)
            }

            // Only Enter, Create and ConfirmRegister submit as soon as submit becomes enabled.
            // Reset and ConfirmReset wait for the submit button or the keyboard's done action.
            viewModel.submitEnabled.observe(this@PinEntryController) { enabled ->
                if (enabled &&
                    (viewModel.mode.value == Mode.Enter
                            || viewModel.mode.value == Mode.Create
                            || viewModel.mode.value == Mode.ConfirmRegister)
                ) {
                    submitPin()
                }
            }

            // Both branches act only once authenticated is true. The terms fetch starts only when
            // preferences report that terms are not required.
            viewModel.authenticated.observe(this@PinEntryController) { authenticated ->
                if (authenticated && preferences.requiresTerms()) {
                    // A new account goes on to its set-up; a sign-in or a PIN reset goes home.
                    if (viewModel.mode.value != Mode.ConfirmRegister) {
                        navigationEventHandler.navigateToHome(router)
                    } else {
                        navigationEventHandler.navigateToNext(router)
                    }
                } else if (authenticated) {
                    // termsObserver then handles the fetched terms and ends the flow at home.
                    termsViewModel.terms
                        .reObserve(this@PinEntryController, termsObserver)
                }
            }

            // Each code pinCodeView emits goes to the view model, and the view model's own rules
            // decide what happens with it.
            disposables.addDisposable(
                pinEntryBinding.pinCodeView.changes()
                    .subscribe {
                        viewModel.onPinChanged(it)
                    }
            )

            disposables.addDisposable(
                submitButton.button?.clicks()
                    ?.subscribe {
                        // Submit is forced on first. submitPin runs only if the view model's
                        // submitEnabled then reads true.
                        viewModel.setSubmitEnabled(true)
                        if (viewModel.submitEnabled.value == true) {
                            submitPin()
                        }
                    }
            )

            viewModel.loading.observe(this@PinEntryController) { loading ->
                submitButton.setLoading(loading ?: false)
            }

            // The keyboard's done action follows the same path as the submit button. Only done is
            // consumed (true is returned); every other action falls through with false.
            editPinHidden.setOnEditorActionListener { _, actionId, _ ->
                when (actionId) {
                    EditorInfo.IME_ACTION_DONE -> {
                        viewModel.setSubmitEnabled(true)
                        if (viewModel.submitEnabled.value == true) {
                            submitPin()
                        }
                        return@setOnEditorActionListener true
                    }
                }
                return@setOnEditorActionListener false
            }

            // Any focus change, whether gaining or losing focus, attaches the watchers again.
            editPinHidden.setOnFocusChangeListener { _, _ ->
                attachPinWatchers()
            }
        }
    }

    override fun onFirstAttach() {
        super.onFirstAttach()
        Analytics.inject(this)
    }

    /**
     * Makes the hidden field a numeric password input, opens the keyboard and moves the cursor to
     * the end. Its text is then copied into pinCodeView: typing "12" sets the code "12", and blank
     * text clears the view.
     */
    private fun attachPinWatchers() = with(pinEntryBinding) {
        editPinHidden.inputType =
            InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        editPinHidden.showKeyboard()
        editPinHidden.text?.let {
            val length = it.length
            editPinHidden.setSelection(length)
        }
        editPinHidden.onTextChange { charSequence, _, _, _ ->
            if (charSequence != null && !charSequence.isBlank()) {
                pinCodeView.setCode(charSequence.toString())
            } else {
                pinCodeView.clear()
            }
        }
    }

    /**
     * Turns an exception from the view model into on-screen feedback. Known input errors mark the
     * code view, show an inline message and clear the field. A null exception removes all error
     * state.
     */
    private fun showError(ex: Exception?) = with(pinEntryBinding) {

        when (ex) {
            is WrongCredentialException -> {
                pinCodeView.setError(true)
                errorText.visibility = View.VISIBLE
                errorText.text = activity?.getString(R.string.wrong_pin)
                editPinHidden.text?.clear()
            }

            is InvalidInputException -> {
                pinCodeView.setError(true)
                errorText.visibility = View.VISIBLE
                // The message includes the exception's desiredLength, the PIN length it expects.
                errorText.text = activity?.getString(R.string.invalid_pin, ex.desiredLength)
                editPinHidden.text?.clear()
            }

            is MismatchedInputException -> {
                pinCodeView.setError(true)
                errorText.visibility = View.VISIBLE
                errorText.text = activity?.getString(R.string.pin_match_error)
                editPinHidden.text?.clear()
            }

            is WeakCredentialException -> {

                pinCodeView.setError(false)
                errorText.visibility = View.GONE

                // Clear the PIN, since it's weak
                editPinHidden.text?.clear()
                // A weak PIN clears the stored PIN and returns to the step that chose it. The
                // CREATE screen goes back to Create; any other screen goes back to Reset.
                viewModel.setPin(null)
                if (ex.screen == WeakCredentialException.Screen.CREATE) {
                    viewModel.mode.postValue(Mode.Create)
                } else {
                    viewModel.mode.postValue(Mode.Reset)
                }

                showErrorMessage(R.string.weak_pin_error_message)
            }

            null -> {
                pinCodeView.setError(false)
                errorText.visibility = View.GONE
            }

            else -> {
                // No account case: Failed to retrieve account information for parker
                if (ex.message == "Failed to retrieve account information for parker") {
                    // This match is on the exact message text. On a match the message is shown and
                    // this controller is popped. Any other error clears the field and shows a
                    // generic server error instead.
                    showErrorMessage(R.string.verfied_parker_token_invalid)
                    popController()
                } else {
                    pinCodeView.setError(false)
                    errorText.visibility = View.GONE
                    editPinHidden.text?.clear()

                    showServerError()
                }
            }
        }
    }

    /**
     * Pressing OK sends the user to the entry screen for the method they signed in with: email,
     * phone or voice. Any other method only dismisses the dialog.
     */
    private fun showAuthErrorDialog() {
        activity?.let {
            AlertDialogBuilder(it)
                .setTitle(R.string.error_account_authentication)
                .setPositiveButton(R.string.ok) { dialog, _ ->

                    dialog.dismiss()
                    // This when has an empty else branch, so any method other than the three
                    // listed just closes the dialog.
                    when (method) {
                        Method.EMAIL -> navigationEventHandler.navigateToEmail(router)
                        Method.PHONE -> navigationEventHandler.navigateToPhone(router)
                        Method.VOICE -> navigationEventHandler.navigateToVoice(router)
                        else -> {}
                    }
                }
                .setNegativeButton(R.string.cancel) { dialog, _ ->
                    dialog.cancel()
                }
                .create()
                .show()
        }
    }

    /**
     * Acts on the current mode. In Reset or Create, the view model's current pin value is passed
     * back to setPin and the matching confirm mode is posted; the mode observer then clears the
     * fields for a second entry. The two confirm modes call confirmReset or register. A null mode
     * does nothing.
     */
    private fun submitPin() {
        when (viewModel.mode.value) {
            Mode.Enter -> {
                Tracking.logEvent(analytics, "login_pin_login")
                // Login gets the method, value and temporary password from the Bundle, and the
                // stored PIN is set to null right after.
                viewModel.login(method, value, tempPassword)
                viewModel.setPin(null)
            }

            Mode.Reset -> {
                viewModel.mode.postValue(Mode.ConfirmReset)
                viewModel.setPin(viewModel.pin.value)
            }

            Mode.Create -> {
                viewModel.mode.postValue(Mode.ConfirmRegister)
                viewModel.setPin(viewModel.pin.value)
            }

            Mode.ConfirmRegister -> {
                viewModel.register(method, value, tempPassword)
            }

            Mode.ConfirmReset -> {
                viewModel.confirmReset(method, value, tempPassword)
            }

            null -> {}
        }
    }
}
