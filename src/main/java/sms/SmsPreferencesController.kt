/*
 * Shows a form for an SMS phone number with receipts and reminders switches, backed by
 * SmsPreferencesViewModel. On attach the controller wires its views and observes the view model's
 * state LiveData. Each ViewState it emits goes to one handler, which fills the fields, locks the
 * number for phone users, shows an error or progress, or closes the screen. Input flows back
 * through the confirm button, which packs the number and both switch states into a
 * PhoneSubmission. The typed number and country are written to the instance-state bundle, parked
 * in savedPhoneState on restore, and handed to restoreState when initPayments runs.
 */
package sms

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import androidx.lifecycle.Observer
import app.payment.ui.BasePaymentController
import io.parking.core.databinding.ViewSmsPreferencesBinding
import io.parking.core.data.user.UserType
import io.parking.core.ui.widgets.PhoneNumberEditText
import flags.countryFlagDrawable
import analytics.Analytics
import images.ImageHelper
import extensions.addDisposable
import extensions.clicks
import country.CountryPicker
import navigation.MainNavigationEventHandler
import viewbinding.viewBinding
import javax.inject.Inject
import com.passportparking.mobile.parkomaha.R

class SmsPreferencesController(args: Bundle) : BasePaymentController(args),
    CountryPicker.CountrySelectionListener {

    companion object {
        /**
         * Only the session id travels in the args bundle; initPayments reads it back with getLong
         * to load that session.
         */
        fun newInstance(sessionId: Long) = SmsPreferencesController(Bundle().apply {
            putLong(KEY_SESSION_ID, sessionId)
        })

        private const val KEY_SESSION_ID = "sessionId"
        /**
         * These two keys pair onSaveInstanceState with onRestoreInstanceState, so a rename must
         * change both sides together.
         */
        private const val KEY_PHONE_STATE = "phone"
        private const val KEY_COUNTRY_STATE = "countryIso"
    }

    private val binding by viewBinding(ViewSmsPreferencesBinding::bind)

    @Inject lateinit var viewModel: SmsPreferencesViewModel
    @Inject lateinit var mainNavigationEventHandler: MainNavigationEventHandler

    /**
     * Built once and kept in a field so that closeScreen removes the same Observer instance that
     * observeViewModel registered.
     */
    private val viewStateObserver = createStateObserver()

    override fun getControllerName() = "account_SMS_settings"

    /**
     * Stays null unless both saved strings were found, and restoreState is then passed null.
     */
    private var savedPhoneState : SavedPhoneState? = null

    /**
     * Any stop of the host activity pops this controller, so the form is gone when the activity
     * comes back.
     */
    override fun onActivityStopped(activity: Activity) {
        super.onActivityStopped(activity)

        popController()
    }

    /**
     * setupViews applies the default country before observing starts, so a StoredModel or
     * PhoneModel delivered afterwards replaces that default.
     */
    override fun onAttach(view: View) {
        super.onAttach(view)

        setupViews(binding)
        observeViewModel()
        adjustResizeInput()

    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.view_sms_preferences, container, false)
    }

    override fun initPayments() {
        super.initPayments()

        Analytics.inject(this)

        viewModel.loadSession(sessionId = args.getLong(KEY_SESSION_ID))
        viewModel.restoreState(savedPhoneState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)

        // onSaveInstanceState writes an empty string for a null iso, so the country key is present
        // whenever a save happened.
        val savedCountryIso = savedInstanceState.getString(KEY_COUNTRY_STATE)
        val savedPhone = savedInstanceState.getString(KEY_PHONE_STATE)

        if(savedCountryIso != null && savedPhone != null) {
            savedPhoneState = SavedPhoneState(savedCountryIso, savedPhone)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Stores an empty string rather than null, so the pair check in onRestoreInstanceState
        // still finds both keys.
        outState.putString(KEY_COUNTRY_STATE, binding.phoneNumberEditText.iso ?: "")
        outState.putString(KEY_PHONE_STATE, binding.phoneNumberEditText.text.toString())
    }

    override fun onIsoSelected(iso: String?) {
        // A null iso from the picker leaves the current country and flag as they are.
        iso?.let { setIsoOrDefault(it) }
    }

    private fun setupViews(binding: ViewSmsPreferencesBinding) = with(binding) {
        applyDefaultIso()

        clearConfirmClick(binding)
        setupCountryButton(binding)
        wireFields(binding)
        setupCancelButton(btnCancel)
        bindSwitchListeners()
    }

    /**
     * The listeners only log analytics events; the checked states are read directly from the
     * switches when the confirm button is pressed.
     */
    private fun bindSwitchListeners() {
        binding.swReceipts.setOnCheckedChangeListener { compoundButton, enabled ->
            if (enabled) {
                analytics.logEvent("account_SMS_receipts_on")
            } else {
                analytics.logEvent("account_SMS_receipts_off")
            }
        }

        binding.swReminders.setOnCheckedChangeListener { compoundButton, enabled ->
            if (enabled) {
                analytics.logEvent("account_SMS_reminders_on")
            } else {
                analytics.logEvent("account_SMS_reminders_off")
            }
        }
    }

    private fun clearConfirmClick(binding: ViewSmsPreferencesBinding) {
        binding.confirmArea.setOnClickListener(null)
    }

    private fun wireFields(binding: ViewSmsPreferencesBinding) = with(binding) {

        setupPhoneField(phoneNumberEditText)
        setupClearButton(clearButton, phoneNumberEditText)
        setupConfirmButton(btnConfirm, phoneNumberEditText, swReceipts, swReminders)
    }

    private fun setupPhoneField(phoneField: PhoneNumberEditText) {
        phoneField.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // isNullOrBlank treats whitespace-only text as empty, so a field holding only
                // spaces still gets the white background.
                if (s.isNullOrBlank()) {
                    highlightBackground()
                } else {
                    resetBackground()
                }
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        phoneField.setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                adjustResizeInput()
            }
        }
        phoneField.setOnClickListener { adjustResizeInput() }
    }

    private fun setupClearButton(
        clearButton: ImageView,
        phoneNumberEditText: PhoneNumberEditText
    ) {
        clearButton.setOnClickListener {
            // Clearing fires the text watcher from setupPhoneField, which turns the background
            // white.
            phoneNumberEditText.text?.clear()
        }
    }

    private fun setupConfirmButton(
        btnConfirm: View,
        phoneNumberEditText: PhoneNumberEditText,
        receipts: SwitchCompat, reminders: SwitchCompat
    ) {
        btnConfirm.setOnClickListener {
            // With no number typed submitPhone's callbacks never run, so a blank number goes to the
            // view model, which asks for one only while a switch is on.
            if (phoneNumberEditText.isPhoneNumberEmpty()) {
                viewModel.submit(PhoneSubmission("", "", receipts.isChecked, reminders.isChecked))
            }
            // This runs even after the blank submission above; when a number is present, its
            // nested callbacks send the real submission instead.
            submitPhone(phoneNumberEditText, receipts, reminders)
        }
    }

    private fun submitPhone(
        phone: PhoneNumberEditText,
        receipts: SwitchCompat, reminders: SwitchCompat
    ) {
        // A submission is sent only from inside both callbacks, so both number forms must be
        // available. The stored full number is prePreFix placed in front of the code-prefixed
        // form, while the national form is passed unchanged.
        phone.withPhoneWithCode { phoneWithCode ->
            phone.withNationalPhone { phoneNational ->
                viewModel.submit(
                    PhoneSubmission(
                        phoneNational,
                        phone.prePreFix + phoneWithCode,
                        receipts.isChecked(),
                        reminders.isChecked()
                    )
                )
            }
        }
    }

    private fun setupCountryButton(binding: ViewSmsPreferencesBinding) {
        // The subscription goes into compositeDisposable. The picker opens with the current iso
        // and this controller as listener, so the chosen country comes back through onIsoSelected.
        compositeDisposable.addDisposable(
            binding.selectCountryLayout.clicks()
                .subscribe {
                    mainNavigationEventHandler.openCountryPicker(router, this, binding.phoneNumberEditText.iso)
                }
        )
    }

    private fun setupCancelButton(btnCancel: View) {
        compositeDisposable.addDisposable(
            btnCancel.clicks()
                .subscribe {
                    closeScreen()
                }
        )
    }

    /**
     * Each ViewState subtype maps to exactly one UI action; PhoneRequired shows the
     * required-number error instead of submitting.
     */
    private fun createStateObserver() =
        Observer<ViewState> { state ->
            when (state) {
                is StoredModel -> applyStoredModel(state)
                is PhoneModel -> applyPhoneModel(state)
                is PhoneRequired -> showError(R.string.sms_mobile_num_required_error)
                is ServerError -> showServerError()
                is ShowProgress -> showProgress()
                is HideProgress -> hideProgress()
                is CloseScreen -> closeScreen()
            }
        }

    /**
     * A StoredModel sets the number, the country and both switches, while applyPhoneModel below
     * leaves the switches as the user set them.
     */
    private fun applyStoredModel(model: StoredModel) {
        if (model.userType == UserType.PHONE) {
            configurePhoneField()
        }

        setIsoOrDefault(model.countryIso)
        setPhoneText(model.phone)
        binding.swReceipts.isChecked = model.receiptsEnabled
        binding.swReminders.isChecked = model.remindersEnabled
    }

    private fun applyPhoneModel(model: PhoneModel) {
        if (model.userType == UserType.PHONE) {
            configurePhoneField()
        }

        setIsoOrDefault(model.countryIso)
        setPhoneText(model.phone)
    }

    // Phone users sign in with this number, so the field and the country picker are locked.
    private fun configurePhoneField() {
        // With no attached view there is no root to clear focus on, so the field stays editable.
        val rootView = view ?: return

        TextViewCompat.setTextAppearance(binding.phoneNumberEditText, R.style.CustomDeselectedCaptions)
        ImageHelper.applyDeselectedStyle(binding.countryButtonImage)

        // On API 26 and above focus is switched off through the integer focusable property; older
        // versions only stop the views from gaining focus by touch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            binding.phoneInputLayout.focusable = View.NOT_FOCUSABLE
            binding.selectCountryLayout.focusable = View.NOT_FOCUSABLE
        } else {
            binding.countryButtonImage.isFocusableInTouchMode = false
            binding.phoneNumberEditText.isFocusableInTouchMode = false
        }

        // If one of these views still gets focus, for example from a key press, focus is cleared
        // from the root at once.
        binding.phoneInputLayout.setOnFocusChangeListener { _, _ -> rootView.clearFocus() }
        binding.phoneNumberEditText.setOnFocusChangeListener { _, _ -> rootView.clearFocus() }
        binding.countryButtonImage.setOnFocusChangeListener { _, _ -> rootView.clearFocus() }

        binding.selectCountryLayout.isClickable = false
        binding.selectCountryLayout.isFocusable = false
        hideClearButton()

        // Disabling the field also stops the click and focus listeners from setupPhoneField from
        // reacting to taps.
        binding.phoneNumberEditText.isEnabled = false

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            binding.phoneInputLayout.focusable = View.NOT_FOCUSABLE
        } else {
            binding.phoneInputLayout.isFocusableInTouchMode = false
        }

        // The empty hint keeps the locked field from suggesting that a number can be typed.
        binding.phoneNumberEditText.setCustomHint("")
    }

    private fun setPhoneText(phone: String) {
        // An empty phone clears the existing text instead of replacing it, and the text watcher
        // then makes the background white.
        if (phone.isEmpty()) {
            binding.phoneNumberEditText.text?.clear()
        } else {
            binding.phoneNumberEditText.setText(phone)
        }
    }

    private fun setIsoOrDefault(countryIso: String?) {
        // Both null and empty fall back to the default; a StoredModel with countryIso "" therefore
        // shows viewModel.defaultCountryIso() and its flag.
        if (countryIso.isNullOrEmpty()) {
            applyDefaultIso()
        } else {
            setCountryIso(countryIso)
        }
    }

    private fun applyDefaultIso() {
        setCountryIso(viewModel.defaultCountryIso())
    }

    private fun setCountryIso(iso: String) {
        // The iso drives both the number field and the flag image, so both must change together to
        // stay in step.
        binding.phoneNumberEditText.iso = iso
        binding.countryButtonImage.setImageDrawable(
            countryFlagDrawable(
                activity as Context,
                iso
            )
        )
    }

    private fun hideClearButton() {
        binding.clearButton.setOnClickListener(null)
        binding.clearButton.visibility = View.INVISIBLE
    }

    private fun highlightBackground() {
        // The colour lookup needs a Context, so outside an activity the background is left as it
        // is.
        val activity = activity
        if (activity != null) {
            binding.container.setBackgroundColor(ContextCompat.getColor(activity, R.color.white))
        }
    }

    private fun showProgress() {
        binding.progressBar.visibility = View.VISIBLE
    }

    private fun hideProgress() {
        binding.progressBar.visibility = View.INVISIBLE
    }

    private fun observeViewModel() {
        viewModel.viewState().observe(this, viewStateObserver)
    }

    private fun stopObservingViewModel() {
        viewModel.viewState().removeObserver(viewStateObserver)
    }

    private fun resetBackground() {

        // The activity only gates the change; a transparent colour needs no resource lookup.
        activity?.let {
            binding.container.setBackgroundColor(Color.TRANSPARENT)
        }
    }

    private fun closeScreen() {
        // The controller is popped first, then the observer is removed so that later states from
        // the view model no longer reach these views.
        popController()
        stopObservingViewModel()
    }
}
