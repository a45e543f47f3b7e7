/*
 * Runs a profile screen that shows the signed-in user's name, phone and email, lets them edit and
 * save these, and offers sign-out and account deletion. onAttach connects view-model LiveData to
 * the observer fields, and each observer forwards to an on… handler that fills the form, toggles
 * the save spinner, shows errors or navigates. Submitting runs validation, gets the number from
 * the phone field, formats it to E.164 on a background thread, checks the email back on the UI
 * thread, then calls updateUser and observes the result. One Bundle boolean switches between
 * onboarding setup and normal profile editing. In onboarding mode the screen also loads terms and
 * cards and moves to the next onboarding step after a save.
 */
package app.profile

import analytics.Analytics
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.telephony.PhoneNumberUtils
import android.text.Editable
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import androidx.lifecycle.Observer
import app.payment.ui.BasePaymentController
import viewbinding.viewBinding
import com.bluelinelabs.conductor.RouterTransaction
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.passportparking.mobile.parkomaha.R
import country.CountryPicker
import extensions.addSafely
import extensions.clicks
import extensions.textString
import helpers.ImageLoader
import helpers.isValidEmail
import helpers.spannableClick
import images.ImageHelper
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.reObserve
import io.parking.core.data.termsconditions.TermsAndConditions
import io.parking.core.data.user.User
import io.parking.core.data.user.UserService
import io.parking.core.data.user.UserType
import io.parking.core.data.user.userType
import app.ui.binding.ViewProfileBinding
import io.parking.core.ui.widgets.LoadingButton
import io.parking.core.ui.widgets.PhoneNumberEditText
import javax.inject.Inject
import kotlin.concurrent.thread
import navigation.MainNavigationEventHandler
import onboarding.OnBoardingNavigationEventHandler
import notification.SnackbarBuilder
import notification.SnackbarMessage
import documents.DocumentAcceptViewModel
import webview.WebViewController
import webview.withChangeHandlers

/**
 * Also receives the country chosen in the picker opened from the phone field's country button,
 * through onCountrySelected.
 */
class ProfileController : BasePaymentController, CountryPicker.CountrySelectionListener {
    /**
     * Returned by getControllerName as this screen's name.
     */
    private val screenName = "profile"

    /**
     * The no-arg constructor leaves args empty, and onUserUpdated treats empty args like
     * onboarding mode when it fills the form.
     */
    constructor() : super()
    constructor(args: Bundle) : super(args)

    @Inject
    lateinit var viewModel: ProfileViewModel

    @Inject
    lateinit var termsViewModel: DocumentAcceptViewModel

    @Inject
    lateinit var mainNavigationHandler: MainNavigationEventHandler

    @Inject
    lateinit var onBoardingNavigationEventHandler: OnBoardingNavigationEventHandler

    /**
     * This is read by the country button handler. It is assigned in onAttach before bindListeners
     * runs, so a click cannot see it uninitialised.
     */
    private lateinit var currentCountryISO: String

    /**
     * Bound to the inflated view, so it is only used from code that runs while a view exists.
     */
    private val binding: ViewProfileBinding by viewBinding(ViewProfileBinding::bind)

    /**
     * The observers are kept as fields so the same Observer instance is passed to reObserve on
     * every attach.
     */
    private val userObserver = Observer<User> {
        onUserUpdated(it)
    }

    private val savingObserver = Observer<Boolean> {
        onSavingChanged(it)
    }

    private val saveSuccessObserver = Observer<Boolean> {
        onSaveSuccess(it)
    }

    private val errorObserver = Observer<ProfileViewModel.ProfileError> {
        onProfileError(it)
    }

    private val termsObserver = Observer<Resource<List<TermsAndConditions>>> {
        onTermsLoaded(it)
    }

    private val cardsObserver = Observer<Resource<List<Card>>> {
        onCardsLoaded(it)
    }

    /**
     * Order matters here: the country ISO must be set before bindListeners, and the header is
     * configured before the observers can deliver user data into the fields.
     */
    override fun onAttach(view: View) {
        super.onAttach(view)

        setupToolbar(binding.toolbar, true)

        currentCountryISO = viewModel.selectedCountryIso()

        configureHeader()
        viewModel.userData().reObserve(this, userObserver)
        viewModel.saving().reObserve(this, savingObserver)
        viewModel.errors().reObserve(this, errorObserver)

        // Only the onboarding flow shows a styled flag for the default country, loads terms for
        // the privacy link and tracks whether the user has cards.
        if (args.getBoolean(SETUP_PROFILE_SCREEN_DURING_ONBOARDING)) {
            ImageHelper.styleFlag(binding.phoneLayout.countryButtonImage)
            val flagIcon = ImageLoader.getFlagDrawable(activity as Context, viewModel.countryIso())
            binding.phoneLayout.countryButtonImage.setImageDrawable(flagIcon)

            termsViewModel.loadTerms(view)
            termsViewModel.termsData().reObserve(this, termsObserver)
            viewModel.cards().reObserve(this, cardsObserver)
        }

        bindListeners(view)

        // Runs last, after the text and key listeners are bound.
        binding.phoneLayout.phoneNumberEditText.bindCountryCode(
            binding.phoneLayout.phoneNumberLabel,
            binding.phoneLayout.countryLabel
        )
    }

    override fun getControllerName(): String = screenName

    /**
     * A null selection is ignored. Otherwise the new ISO updates the value the country button
     * passes to the picker, the flag image and the phone field's region. setupEmailFields also
     * calls this directly to set the starting country.
     */
    override fun onCountrySelected(selectedCountry: String?) {
        selectedCountry?.let {
            currentCountryISO = it
            val flagIcon = ImageLoader.getFlagDrawable(activity as Context, it)
            binding.phoneLayout.countryButtonImage.setImageDrawable(flagIcon)
            binding.phoneLayout.phoneNumberEditText.setIso(it)
        }
    }

    /**
     * Hides the keyboard so it is not left open once the screen is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        hideKeyboard()
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View =
        inflater.inflate(R.layout.view_profile, container, false)

    /**
     * During onboarding, back clears the session and returns to the main screen instead of popping
     * this controller.
     */
    override fun handleBackPress() {
        if (args.getBoolean(SETUP_PROFILE_SCREEN_DURING_ONBOARDING)) {
            signOut()
        } else {
            super.handleBackPress()
        }
    }

    /**
     * Analytics injection runs after the base class has set up payments.
     */
    override fun initPayments() {
        super.initPayments()
        Analytics.inject(this)
    }

    /**
     * The profile menu, with its sign-out item tinted in the error colour, is added only outside
     * onboarding. The click listener is set in both modes, so during onboarding any item goes
     * straight to super.onOptionsItemSelected.
     */
    override fun clearToolbarMenu(toolbar: MaterialToolbar) {
        super.clearToolbarMenu(toolbar)
        if (!args.getBoolean(SETUP_PROFILE_SCREEN_DURING_ONBOARDING)) {
            toolbar.inflateMenu(R.menu.menu_profile)
            val signOutIcon = toolbar.menu
                .findItem(R.id.action_sign_out)
                .icon
            if (signOutIcon != null) {
                val tintColor = ContextCompat.getColor(
                    activity as Context,
                    R.color.error
                )
                signOutIcon.setTint(tintColor)
            }
        }
        toolbar.setOnMenuItemClickListener { onToolbarItemClicked(it) }
    }

    /**
     * Field text is restored only when a view exists, before the superclass runs. A missing key,
     * for example when onSaveInstanceState ran without a view, leaves that field as it is.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        if (view != null) {
            savedInstanceState.getString(FIRST_NAME)
                ?.let {
                    binding.firstNameEditText.setText(it)
                }
            savedInstanceState.getString(LAST_NAME)
                ?.let {
                    binding.lastNameEditText.setText(it)
                }
            savedInstanceState.getString(PHONE_NUMBER)
                ?.let {
                    binding.phoneLayout.phoneNumberEditText.setText(it)
                }
            savedInstanceState.getString(EMAIL_ADDRESS)
                ?.let {
                    binding.emailAddressEditText.setText(it)
                }
        }

        super.onRestoreInstanceState(savedInstanceState)
    }

    /**
     * All four fields are written even when empty, so an empty string restores as an empty field
     * rather than being skipped.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        if (view != null) {
            val firstName = binding.firstNameEditText.text.toString()
            val lastName = binding.lastNameEditText.text.toString()
            val phoneNumber =
                binding.phoneLayout.phoneNumberEditText.text.toString()
            val emailAddress = binding.emailAddressEditText.text.toString()

            outState.putString(FIRST_NAME, firstName)
            outState.putString(LAST_NAME, lastName)
            outState.putString(PHONE_NUMBER, phoneNumber)
            outState.putString(EMAIL_ADDRESS, emailAddress)
        }

        super.onSaveInstanceState(outState)
    }

    /**
     * Only a SUCCESS with data changes anything: an empty list calls setHasCards(false) and one
     * card calls setHasCards(true). Loading and error results are ignored.
     */
    private fun onCardsLoaded(resource: Resource<List<Card>>) {
        when (resource.status) {
            Status.SUCCESS -> {
                resource.data?.let { cards ->
                    viewModel.setHasCards(cards.isNotEmpty())
                }
            }
            else -> {
                // Nothing to do at this time.
            }
        }
    }

    /**
     * A null or empty list leaves the stored terms untouched, so the privacy link then falls back
     * to the bundled page.
     */
    private fun onTermsLoaded(resource: Resource<List<TermsAndConditions>>) {
        resource.data?.let {
            if (it.isNotEmpty()) {
                termsViewModel.setTerms(it.toMutableList())
            }
        }
    }

    /**
     * A split-account error shows the server error and then signs out. Invalid input shows a
     * general message and marks the phone field, which clearPhoneError removes on the next edit.
     * Null or other values do nothing.
     */
    private fun onProfileError(error: ProfileViewModel.ProfileError?) {
        when (error) {
            ProfileViewModel.ProfileError.SERVER_ERROR -> showServerError()
            ProfileViewModel.ProfileError.SPLIT_ACCOUNT_ERROR -> {
                showServerError()
                signOut()
            }
            ProfileViewModel.ProfileError.INVALID_INPUT -> {
                showError(R.string.invalid_inputs)

                binding.phoneLayout.phoneNumberTextInputLayout.error =
                    resources?.getString(R.string.invalid_phone_number).orEmpty()
            }
            else -> {
            }
        }
    }

    /**
     * Click subscriptions go into disposables through addSafely. The text and key listeners are
     * set straight on the views.
     */
    private fun bindListeners(view: View) {
        disposables.addSafely(binding.saveProfileButton.button?.clicks()
            ?.subscribe {
                submitProfile()
            })

        disposables.addSafely(binding.removeAccountButton.clicks()
            .subscribe {
                showDeleteAccountDialog()
            })

        disposables.addSafely(binding.phoneLayout.selectCountryButton.clicks()
            .subscribe {
                // Opens the picker with this controller as the listener, starting from the current
                // ISO, which onAttach has already set.
                mainNavigationHandler.showCountryPicker(
                    router, this,
                    currentCountryISO
                )
            })

        binding.phoneLayout.phoneNumberEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Unused.
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // Unused.
            }

            // Any edit to the number clears the phone field's error, so a server-side
            // invalid-input marker disappears once the user starts typing.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                clearPhoneError()
            }
        })

        // Only the IME Done action submits and is consumed. Other actions return false and keep
        // their default handling.
        val imeActionListener = TextView.OnEditorActionListener { view, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                submitProfile()

                return@OnEditorActionListener true
            }
            return@OnEditorActionListener false
        }

        // Acts only on the key-up of Enter, so a single hardware Enter press submits once instead
        // of on both down and up.
        val enterKeyListener = View.OnKeyListener { view, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_UP) {
                submitProfile()
                return@OnKeyListener true
            }
            return@OnKeyListener false
        }

        // The email and phone fields share both listeners, so Done or Enter in either field
        // submits the whole form.
        binding.emailAddressEditText.run {
            setOnEditorActionListener(imeActionListener)
            setOnKeyListener(enterKeyListener)
        }

        binding.phoneLayout.phoneNumberEditText.run {
            setOnEditorActionListener(imeActionListener)
            setOnKeyListener(enterKeyListener)
        }

        // During onboarding the privacy-policy phrase inside the info text becomes a clickable
        // span, and LinkMovementMethod is needed for the span to receive taps.
        if (args.getBoolean(SETUP_PROFILE_SCREEN_DURING_ONBOARDING)) {
            binding.profileInfoText.movementMethod = LinkMovementMethod.getInstance()
            val rawText = binding.profileInfoText.text.toString()
            val privacyPolicySpan =
                resources?.getString(R.string.privacy_policy).orEmpty()
            binding.profileInfoText.text =
                spannableClick(rawText, privacyPolicySpan) {
                    // Looks for the loaded term whose type is "Privacy Policy". If there is none,
                    // or its content is null or empty, the bundled privacy.html page opens instead
                    // of the web view.
                    val termAndCondition =
                        termsViewModel.terms().firstOrNull { it.type == "Privacy Policy" }

                    val rawPrivacyText = termAndCondition?.content
                    if (rawPrivacyText.isNullOrEmpty()) {
                        mainNavigationHandler.openHtmlPage(router, "privacy.html")
                    } else {
                        val controller = WebViewController.create(rawPrivacyText)
                        val transaction = RouterTransaction.with(controller)
                        router.pushController(transaction.withChangeHandlers())
                    }
                }
        }
    }

    private fun clearPhoneError() {
        binding.phoneLayout.phoneNumberTextInputLayout.error = null
    }

    /**
     * Onboarding changes the title, hides the save info and account removal, shows the
     * required-info texts and relabels the save button to lead into adding payment.
     */
    private fun configureHeader() {
        if (args.getBoolean(SETUP_PROFILE_SCREEN_DURING_ONBOARDING)) {
            binding.titleText.text = activity?.getString(R.string.set_up_profile)

            binding.saveInfo.visibility = View.GONE
            binding.removeAccountButton.visibility = View.GONE

            binding.profileInfoRequiredText.visibility = View.VISIBLE
            binding.profileInfoText.visibility = View.VISIBLE

            binding.removeAccountButton.visibility = View.GONE

            binding.saveProfileButton.button?.setText(R.string.add_payment)
        } else {
            binding.titleText.text = activity?.getString(R.string.profile)
        }
    }

    /*
    Returns true if there are no errors.
     */
    private fun validateInputs(): Boolean {
        // Without a view nothing can be checked, so the form counts as valid.
        view ?: return true

        var hasNoErrors = true

        // Earlier errors are cleared first, so a field fixed since the last submit no longer shows
        // its message.
        binding.firstNameTextInputLayout.error = null
        binding.lastNameTextInputLayout.error = null
        binding.phoneLayout.phoneNumberTextInputLayout.error = null
        binding.emailAddressTextInputLayout.error = null

        val firstNameText = binding.firstNameEditText.text

        // Every check runs without stopping early, so each missing field gets its own message. For
        // example, a blank first name and an empty phone set two errors and return false.
        if (firstNameText?.isNullOrBlank() == true) {
            binding.firstNameTextInputLayout.error =
                getString(R.string.first_name_required)
            hasNoErrors = false
        }

        val lastNameText = binding.lastNameEditText.text

        if (lastNameText?.isNullOrBlank() == true) {
            binding.lastNameTextInputLayout.error =
                getString(R.string.last_name_required)
            hasNoErrors = false
        }

        val isPhoneEmpty = binding.phoneLayout.phoneNumberEditText.isPhoneNumberEmpty()
        if (isPhoneEmpty) {
            binding.phoneLayout.phoneNumberTextInputLayout.error =
                getString(R.string.phone_number_required)
            hasNoErrors = false
        }

        val emailAddressText = binding.emailAddressEditText.text

        // Here a blank email is an error. validateEmailAndSave accepts an empty email, and this
        // validation only runs in onboarding mode.
        if (emailAddressText?.isNullOrBlank() == true) {
            binding.emailAddressTextInputLayout.error =
                getString(R.string.email_address_required)
            hasNoErrors = false
        }

        return hasNoErrors
    }

    /**
     * Without an activity no dialog can be built, so the method returns. Confirming dismisses the
     * dialog and signs out.
     */
    private fun showSignOutDialog() {
        val activity = activity ?: return

        val title = getString(R.string.signout_dialog_title)
        val message = getString(R.string.signout_dialog_content)

        MaterialAlertDialogBuilder(activity)
            .setTitle(title)
            .setMessage(message)
            .setNegativeButton(R.string.cancel) { dialog, _ ->
                dialog.cancel()
            }
            .setPositiveButton(R.string.button_text_sign_out) { dialog, _ ->
                dialog.dismiss()
                signOut()
            }
            .show()
    }

    private fun showDeleteAccountDialog() {
        val activity = activity ?: return

        val appName = getString(R.string.app_name)
        // The approval text includes the app name and is used as the dialog title, with the action
        // description as the message.
        val message = activity.resources.getString(R.string.delete_account_approve_text, appName)
        val confirm = getString(R.string.delete_account_action_description)

        MaterialAlertDialogBuilder(activity)
            .setTitle(message)
            .setMessage(confirm)
            .setNegativeButton(R.string.cancel) { dialog, _ ->
                dialog.cancel()
            }
            .setPositiveButton(R.string.dialog_button_text_delete_account) { dialog, _ ->
                dialog.dismiss()
                deleteAccount()
            }
            .show()
    }

    private fun deleteAccount() {
        // Loading shows the spinner on the save button, an error stops it and shows a message, and
        // success signs out. A null result is ignored.
        viewModel.deleteAccountResult().observe(this, Observer { res ->
            res ?: return@Observer

            when (res.status) {
                Status.SUCCESS -> signOut()
                Status.ERROR -> {
                    binding.saveProfileButton.setLoading(false)
                    showError(R.string.delete_account_error)
                }
                Status.LOADING -> {
                    binding.saveProfileButton.setLoading(true)
                }
                else -> {
                }
            }
        })
    }

    /**
     * The session is cleared first, so returning to main happens with the user already signed out.
     * Without an activity the session is still cleared.
     */
    private fun signOut() {
        viewModel.clearSession()
        activity?.let {
            mainNavigationHandler.returnToMain(it)
        }
    }

    /**
     * Sign-out asks for confirmation through a dialog. Any other item is handled by the
     * superclass.
     */
    private fun onToolbarItemClicked(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_sign_out -> {
                showSignOutDialog()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    private fun onUserUpdated(user: User?) {
        // Nothing is filled until there is a user with a known type and a live view.
        user ?: return
        val userType = user.userType ?: return
        val view = view ?: return

        // Fields are filled only for empty args or the onboarding flag. For example,
        // createWithOnboarding(false) stores false, so args are not empty and the flag is false,
        // and the form is left unfilled.
        if (args.isEmpty ||
            args.getBoolean(SETUP_PROFILE_SCREEN_DURING_ONBOARDING)
        ) {
            // Phone users get a locked phone field and email users a locked email field. Any other
            // type skips locking but still gets names, email and labels filled.
            when (userType) {
                UserType.PHONE -> setupPhoneFields(user)
                UserType.EMAIL -> setupEmailFields(user)
                else -> {
                }
            }

            view.findViewById<EditText>(R.id.firstNameEditText)?.setText(user.firstName)
            view.findViewById<EditText>(R.id.lastNameEditText)?.setText(user.lastName)
            view.findViewById<EditText>(R.id.emailAddressEditText)?.setText(user.email)

            val formattedUserIdString = activity?.getString(R.string.user_id, user.id.toString())
            view.findViewById<TextView>(R.id.userIdLabel)?.text = formattedUserIdString

            val formattedVersionNameLabel = activity?.getString(R.string.version_name, "9.4.5")
            view.findViewById<TextView>(R.id.versionNameLabel)?.text = formattedVersionNameLabel
        }
    }

    /**
     * A null value counts as not saving, so the spinner stops.
     */
    private fun onSavingChanged(saving: Boolean?) {
        view?.findViewById<LoadingButton>(R.id.saveProfileButton)?.setLoading(saving == true)
    }

    /**
     * Only an explicit true proceeds. It shows a snackbar and hides the keyboard. In onboarding it
     * then goes to the next step if setup is still required, or home otherwise. Outside onboarding
     * the user stays on this screen.
     */
    private fun onSaveSuccess(success: Boolean?) {
        if (success != true) return

        val activity = activity ?: return
        val message = activity.resources.getString(R.string.profile_saved)
        SnackbarBuilder(activity).setMessage(SnackbarMessage.of(message)).show()
        hideKeyboard()

        if (args.getBoolean(SETUP_PROFILE_SCREEN_DURING_ONBOARDING)) {
            if (viewModel.isSetupRequired()) {
                onBoardingNavigationEventHandler.navigateNext(
                    router,
                    this,
                    false
                )
            } else {
                onBoardingNavigationEventHandler.navigateHome(router)
            }
        }
    }

    private fun submitProfile() {
        // Required-field validation only blocks submission during onboarding. In normal editing
        // the form goes straight to phone formatting.
        if (args.getBoolean(SETUP_PROFILE_SCREEN_DURING_ONBOARDING) && !validateInputs()) {
            return
        }

        view?.findViewById<PhoneNumberEditText>(R.id.phoneNumberEditText)
            ?.fetchPhoneNumber { phoneNumberString ->
                thread {
                    val phoneNumberUtil = PhoneNumberUtil.getInstance()
                    var defaultFormattedPhoneNumber: String? = null
                    try {
                        val parsedNumber = phoneNumberUtil.parse(phoneNumberString, "US")
                        defaultFormattedPhoneNumber =
                            phoneNumberUtil.format(parsedNumber, PhoneNumberUtil.PhoneNumberFormat.E164)
                    } catch (error: NumberParseException) {
                        // An unparsable number is passed on as null.
                    }

                    // The result is copied into a val so the UI-thread lambda captures a fixed
                    // value. A parse failure passes null, and the save still goes ahead without a
                    // phone number.
                    val parsedPhoneNumber = defaultFormattedPhoneNumber
                    // If the activity is gone by the time formatting finishes, the result is
                    // dropped and nothing is saved.
                    activity?.runOnUiThread {
                        validateEmailAndSave(parsedPhoneNumber)
                    }
                }
            }
    }

    private fun validateEmailAndSave(phoneNumber: String?) {
        val emailAddress = view?.findViewById<EditText>(R.id.emailAddressEditText)
            ?.text?.textString().orEmpty()

        // An empty email is accepted, and a malformed one such as "abc" shows an error without
        // saving.
        val valid = emailAddress.isValidEmail() || emailAddress.isEmpty()

        if (valid) {
            saveProfile(phoneNumber, emailAddress)
        } else {
            showError(R.string.error_invalid_email_address)
        }
    }

    private fun saveProfile(
        phoneNumber: String?,
        emailAddress: String
    ) {
        // Names come from the view and are null if it no longer exists. The update result drives
        // saveSuccessObserver through reObserve.
        val firstName = view?.findViewById<EditText>(R.id.firstNameEditText)?.text?.textString()
        val lastName = view?.findViewById<EditText>(R.id.lastNameEditText)?.text?.textString()
        val userUpdate =
            UserService.UserUpdates(firstName, lastName, phoneNumber, emailAddress)

        viewModel.updateUser(userUpdate).reObserve(this, saveSuccessObserver)
    }

    /**
     * For email users, the email field is disabled and shows the user's address as its hint. The
     * phone field stays editable and starts in the view model's country.
     */
    private fun setupEmailFields(user: User) {
        val view = view ?: return

        TextViewCompat.setTextAppearance(binding.emailAddressEditText, R.style.CustomDeselectedCaptions)

        // The phone field starts in the country of the user's number, else the default region.
        onCountrySelected(viewModel.countryIso())

        val userPhone = user.phone

        // A stored number has its separators stripped and is parsed with "US" as the default
        // region, and only the national part is written into the field. For example, "+1
        // 212-555-0100" becomes "2125550100".
        if (userPhone != null && userPhone.length > 0) {
            thread {
                val strippedPhone = PhoneNumberUtils.stripSeparators(userPhone)
                val phoneNumberUtil = PhoneNumberUtil.getInstance()
                val parsedNumber = try {
                    phoneNumberUtil.parse(strippedPhone, "US")
                } catch (error: NumberParseException) {
                    // An unparsable number leaves the phone field as it is.
                    return@thread
                }
                val parsedPhoneNumber = parsedNumber.nationalNumber.toString()

                activity?.runOnUiThread {
                    setNationalNumber(view, parsedPhoneNumber)
                }
            }
        }

        // Focus landing on the locked email layout is cleared from the root view instead of
        // staying there.
        binding.emailAddressTextInputLayout.setOnFocusChangeListener { _, _ ->
            view.clearFocus()
        }
        binding.emailAddressEditText.isEnabled = false
        // API 26 and up use the focusable mode constant. Older versions only turn off focus in
        // touch mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            binding.emailAddressTextInputLayout.focusable = View.NOT_FOCUSABLE
        } else {
            binding.emailAddressTextInputLayout.isFocusableInTouchMode = false
        }
        // Forward focus from the last name skips the disabled email field and goes to the country
        // button.
        binding.lastNameEditText.nextFocusForwardId = R.id.selectCountryButton

        val emailInputView =
            view.findViewById<EditText>(R.id.emailAddressEditText)
        emailInputView?.hint = user.email
    }

    /**
     * Looks the phone field up in the given view and does nothing if it is not found.
     */
    private fun setNationalNumber(view: View, nationalNumber: String) {
        val phoneNumberEditText =
            view.findViewById<PhoneNumberEditText>(R.id.phoneNumberEditText)
        phoneNumberEditText?.setText(nationalNumber)
    }

    /**
     * For phone users, the number, flag and country button are made unclickable and unfocusable,
     * and any focus they get is cleared from the root. The stored number is shown as the hint, and
     * the region comes from the view model.
     */
    private fun setupPhoneFields(user: User) {
        val view = view ?: return

        TextViewCompat.setTextAppearance(binding.phoneLayout.phoneNumberEditText, R.style.CustomDeselectedCaptions)
        val flagIconView = binding.phoneLayout.countryButtonImage

        ImageHelper.styleFlag(flagIconView)

        // On API 26 and up the whole phone layout is marked not focusable. Older versions turn off
        // touch focus on the flag and the number field one by one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            binding.phoneLayout.root.focusable = View.NOT_FOCUSABLE
        } else {
            binding.phoneLayout.countryButtonImage.isFocusableInTouchMode = false
            binding.phoneLayout.phoneNumberEditText.isFocusableInTouchMode = false
        }

        binding.phoneLayout.phoneNumberTextInputLayout.setOnFocusChangeListener { _, _ ->
            view.clearFocus()
        }
        binding.phoneLayout.phoneNumberEditText.setOnFocusChangeListener { _, _ ->
            view.clearFocus()
        }
        binding.phoneLayout.countryButtonImage.setOnFocusChangeListener { _, _ ->
            view.clearFocus()
        }

        binding.phoneLayout.selectCountryButton.isClickable = false
        binding.phoneLayout.selectCountryButton.isFocusable = false
        binding.phoneLayout.phoneNumberEditText.isEnabled = false

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            binding.phoneLayout.phoneNumberTextInputLayout.focusable = View.NOT_FOCUSABLE
        } else {
            binding.phoneLayout.phoneNumberTextInputLayout.isFocusableInTouchMode = false
        }

        binding.phoneLayout.phoneNumberEditText.setCustomHint(user.phone)

        val flagIcon = ImageLoader.getFlagDrawable(activity as Context, viewModel.countryIso())
        binding.phoneLayout.countryButtonImage.setImageDrawable(flagIcon)
        binding.phoneLayout.phoneNumberEditText.setIso(viewModel.countryIso())
    }

    /**
     * Keys for the mode flag in args and for the four field values in saved instance state.
     */
    companion object {
        private const val SETUP_PROFILE_SCREEN_DURING_ONBOARDING = "SETUP_PROFILE_SCREEN_DURING_ONBOARDING"
        private const val FIRST_NAME = "FIRST_NAME"
        private const val LAST_NAME = "LAST_NAME"
        private const val PHONE_NUMBER = "PHONE_NUMBER"
        private const val EMAIL_ADDRESS = "EMAIL_ADDRESS"

        /**
         * Always stores the flag, so args are never empty. With false, the screen works in normal
         * editing mode and onUserUpdated leaves the form unfilled.
         */
        fun createWithOnboarding(setupDuringOnboarding: Boolean): ProfileController {
            val bundle = Bundle()
            bundle.putBoolean(SETUP_PROFILE_SCREEN_DURING_ONBOARDING, setupDuringOnboarding)

            return ProfileController(bundle)
        }
    }
}
