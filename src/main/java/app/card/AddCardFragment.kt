/*
 * Runs the screen for adding a new payment card or editing a saved one, as a router-driven
 * controller whose mode and exit route come from its argument bundle. onAttach reads the bundle,
 * fills or hides fields, and wires observers on the card, settings, jurisdiction, loading and
 * error streams. A save starts in onSaveClicked: validateInputs checks the form, then either
 * updateCard runs or addCard runs, the latter after fetching an account key when none is stored. A
 * successful save plays a branding animation first, and only its callback reaches onCardSaved,
 * which picks the destination and pops the screen. The bundle, viewModel.editing, addressRequired
 * and quoteId are the state these steps share.
 */
package app.card

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.text.SpannableString
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import analytics.Analytics
import app.branding.BrandingEnvironment
import app.branding.BrandingMode
import app.branding.listener.SonicCompletionListener
import app.branding.listener.SonicStateListener
import app.checkout.PaymentSharedViewModel
import app.extensions.animateBranding
import extensions.clearTextField
import extensions.clicks
import extensions.colorize
import extensions.dismissKeyboard
import extensions.subscribeTo
import extensions.textOf
import app.jurisdictions.JurisdictionSearchController
import navigation.MainNavigationEventHandler
import onboarding.OnBoardingNavigationEventHandler
import app.payment.ui.BasePaymentController
import app.payments.CardListSharedViewModel
import app.payments.CardUtils
import app.transitions.withHandler
import app.utils.AccountKeyStorage
import viewbinding.viewBinding
import app.vehicles.VehicleViewModel
import com.bluelinelabs.conductor.RouterTransaction
import com.google.android.material.appbar.MaterialToolbar
import com.passportparking.mobile.parkomaha.R
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.payments.cards.isExpired
import io.parking.core.data.reObserve
import io.parking.core.databinding.ViewAddCardBinding
import java.util.Locale
import javax.inject.Inject

/**
 * Instances are built through Factory.create, which writes the bundle keys that onAttach,
 * clearToolbarMenu, onCardSaved and navigateAfterSave read back.
 */
class AddCardFragment internal constructor(args: Bundle) : BasePaymentController(args) {

    companion object Factory {

        /**
         * Null quoteId or cardId leaves its key out, so Bundle.getLong returns 0 later; 0 means no
         * quote and add mode. For example, create(fromCardList = true) with no cardId yields
         * cardId 0, so the add form is shown.
         */
        fun create(
            quoteId: Long? = null,
            fromPurchaseWallet: Boolean = false,
            fromCardList: Boolean = false,
            cardId: Long? = null,
            setUpProfileDuringOnboarding: Boolean = false,
            isWalletOnly: Boolean = false
        ): AddCardFragment {
            return AddCardFragment(Bundle().apply {
                putBoolean(FROM_PURCHASE_WALLET, fromPurchaseWallet)
                putBoolean(FROM_CARD_LIST, fromCardList)
                quoteId?.let { putLong(QUOTE_ID, it) }
                cardId?.let { putLong(ID, it) }
                putBoolean(SETUP_PROFILE_SCREEN_DURING_ONBOARDING, setUpProfileDuringOnboarding)
                putBoolean(IS_WALLET_ONLY, isWalletOnly)
            })
        }

        /**
         * ID is the only public key. create never writes COUNTRY_CODE, so for a bundle built by
         * create the jurisdiction search gets null.
         */
        const val ID = "ID"

        private const val COUNTRY_CODE = "COUNTRY_CODE"
        private const val QUOTE_ID = "QUOTE_ID"
        private const val FROM_PURCHASE_WALLET = "FROM_PURCHASE_WALLET"
        private const val FROM_CARD_LIST = "FROM_CARD_LIST"
        private const val SETUP_PROFILE_SCREEN_DURING_ONBOARDING = "SETUP_PROFILE_SCREEN_DURING_ONBOARDING"
        private const val IS_WALLET_ONLY = "IS_WALLET_ONLY"
    }

    override fun getControllerName() = "account_card"
    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.view_add_card, container, false)
    }

    /**
     * These are lateinit, so reading any of them before injection has run throws
     * UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var viewModel: CardViewModel
    @Inject
    lateinit var vehicleViewModel: VehicleViewModel
    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory
    @Inject
    lateinit var sharedPreferences: SharedPreferences

    val addCardBinding: ViewAddCardBinding by viewBinding(ViewAddCardBinding::bind)
    /**
     * Stays false until the settings load reports SUCCESS or ERROR, so until then validation skips
     * the address fields.
     */
    private var addressRequired: Boolean = false
    @Inject
    lateinit var onBoardingNavigationEventHandler: OnBoardingNavigationEventHandler

    @Inject
    lateinit var mainNavigationEventHandler: MainNavigationEventHandler

    /**
     * Filled in onAttach, where a missing or 0 quote id becomes null, and read only by
     * navigateAfterSave.
     */
    private var quoteId: Long? = null

    override fun onAttach(view: View) {
        super.onAttach(view)

        setupToolbar(addCardBinding.toolbar)

        val cardId = args.getLong(ID)
        if (args.getBoolean(SETUP_PROFILE_SCREEN_DURING_ONBOARDING)) {
            // Shown only during onboarding, with the app name put into the required-payment
            // message.
            addCardBinding.paymentInfoRequiredText.text = resources?.getString(
                R.string.payment_info_required, getString(R.string.app_name)
            )
            addCardBinding.paymentInfoRequiredText.visibility = View.VISIBLE
        }

        // A cardId of 0 selects add mode. Add mode sets the view model's editing to false, which
        // then routes validation and saving down the add path.
        if (cardId == 0L) {
            viewModel.editing = false
            addCardBinding.cardName.visibility = View.GONE

            addCardBinding.title.text = activity?.getString(R.string.add_payment)
        } else {
            addCardBinding.title.text = activity?.getString(R.string.edit_payment)
            // In edit mode the CVV shows a fixed mask and is disabled; validateInputs and
            // onSaveClicked both skip CVV when editing.
            addCardBinding.cvv.setText("***")
            addCardBinding.cvv.isEnabled = false
            viewModel.card.observe(this) { resource ->
                when (resource?.status) {
                    Status.SUCCESS -> {
                        resource.data?.let { card ->
                            populateCardFields(card, view)
                        }
                        addCardBinding.loadingCircle.visibility = View.GONE
                        addCardBinding.scrollView.visibility = View.VISIBLE
                    }
                    Status.ERROR -> {
                        // A 404 means the card no longer exists, so the screen shows the message
                        // and closes instead of showing a form.
                        if (resource.error?.errorCode == 404) {
                            showError(R.string.error_card_deleted)
                            popController()
                        } else {
                            // use cached data
                            resource.data?.let { card ->
                                populateCardFields(card, view)
                            } ?: run {
                                // The error brought no cached card, so there is nothing to edit
                                // and the screen closes.
                                showServerError()
                                popController()
                            }
                        }
                    }
                    // The form is hidden with INVISIBLE, not GONE, while the card loads, and
                    // SUCCESS swaps it back in.
                    Status.LOADING -> {
                        addCardBinding.scrollView.visibility = View.INVISIBLE
                        addCardBinding.loadingCircle.visibility = View.VISIBLE
                    }
                    else -> {
                    }
                }
            }

            viewModel.setCardId(cardId)
        }

        addCardBinding.submit.button?.setOnClickListener {
            onSaveClicked()
        }

        // For example, a bundle without QUOTE_ID gives getLong 0, which takeIf turns into null.
        quoteId = args.getLong(QUOTE_ID).takeIf { it != 0L }

        // The subscription goes into disposables, so it is released together with the controller's
        // other subscriptions.
        subscribeTo(disposables, addCardBinding.stateProvince.clicks()
            .subscribe {
                openJurisdictionSearch()
            }
        )

        // The keyboard's Next action on the nickname field submits the form instead of moving
        // focus.
        addCardBinding.nicknameEditText.setOnEditorActionListener { _, actionId, _ ->
            return@setOnEditorActionListener if (actionId == EditorInfo.IME_ACTION_NEXT) {
                onSaveClicked()
                true
            } else {
                false
            }
        }

        // Only ACTION_UP triggers a save, so one hardware Enter press saves once rather than on
        // both key down and key up.
        addCardBinding.nicknameEditText.setOnKeyListener { _, keyCode, event ->
            return@setOnKeyListener if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_UP) {
                onSaveClicked()
                true
            } else {
                false
            }
        }

        // loadingObserver drives the submit button spinner, and paymentErrorObserver turns
        // view-model error codes into messages.
        reObserve(viewModel.loading, this, loadingObserver)
        reObserve(viewModel.errorCode, this, paymentErrorObserver)

        // The chosen region's text is shown here; validateInputs checks both this text and the
        // live value.
        vehicleViewModel.selectedJurisdiction().observe(this) {
            addCardBinding.addressInputSelectedCountry.text = it.toString()
        }

        // ERROR is handled the same as SUCCESS, so a failed refresh still applies whatever
        // currentSettings() holds and the address fields are never left in an undecided state.
        viewModel.settingsRepository.loadSettings(true).observe(this) {
            if (it.status == Status.SUCCESS || it.status == Status.ERROR) {
                addressRequired = viewModel.settingsRepository.currentSettings().config.isAddressRequired
                updateAddressVisibility(addressRequired)
            }
        }
    }


    /**
     * Both are activity-scoped, so they outlive this controller and carry results to the screens
     * below it.
     */
    private lateinit var cardListSharedViewModel: CardListSharedViewModel
    private lateinit var paymentSharedViewModel: PaymentSharedViewModel
    /**
     * Throws if there is no activity. paymentSharedViewModel is built with viewModelFactory, so
     * that field must already be set when this runs.
     */
    override fun initPayments() {
        super.initPayments()

        Analytics.inject(this)
        cardListSharedViewModel = (
                activity?.let { ViewModelProvider(it as FragmentActivity).get(CardListSharedViewModel::class.java) }
                    ?: throw Exception("Invalid Activity")
                )

        paymentSharedViewModel = (
                activity?.let {
                    ViewModelProvider(it as FragmentActivity, viewModelFactory).get(PaymentSharedViewModel::class.java)
                }
                    ?: throw Exception("Invalid Activity")
                )
    }

    /**
     * The delete action appears only in edit mode (cardId other than 0) and never during
     * onboarding. Its title is upper-cased with Locale.ROOT and coloured with the error colour.
     * Any other menu item goes to the superclass handler.
     */
    override fun clearToolbarMenu(toolbar: MaterialToolbar) {
        super.clearToolbarMenu(toolbar)

        val cardId = args.getLong(ID)

        if (cardId != 0L) {
            if (!args.getBoolean(SETUP_PROFILE_SCREEN_DURING_ONBOARDING)) {
                toolbar.inflateMenu(R.menu.menu_edit_card)
                val title =
                    SpannableString(getString(R.string.delete).uppercase(Locale.ROOT)).apply {
                        colorize(activity as Context, R.color.error)
                    }
                toolbar.menu.findItem(R.id.action_delete_card).title = title
                toolbar.setOnMenuItemClickListener { menuItem ->
                    if (menuItem.itemId == R.id.action_delete_card) {
                        deleteCard(cardId)
                        return@setOnMenuItemClickListener true
                    }
                    super.onOptionsItemSelected(menuItem)
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        hideKeyboard()
    }

    /**
     * Reuses the submit button as the progress indicator: LOADING turns its spinner on and hides
     * the keyboard, and ERROR turns it off and shows the server error.
     */
    fun deleteCard(cardId: Long) {
        analytics.logEvent("account_edit_card_delete")

        viewModel.deleteCard(cardId).observe(this) { resource ->
            resource?.let {
                when (resource.status) {
                    Status.SUCCESS -> {
                        // the payment list under this screen loads its cards again
                        cardListSharedViewModel.reloadRequested.value = true
                        popController()
                    }
                    Status.ERROR -> {
                        addCardBinding.submit.setLoading(false)
                        showServerError()
                    }
                    Status.LOADING -> {
                        addCardBinding.submit.setLoading(true)
                        activity?.let { dismissKeyboard(addCardBinding.nicknameEditText, it) }
                    }
                    else -> {
                    }
                }
            }
        }
    }

    /**
     * Every check runs even after one fails, so all field errors appear at once; clearErrors first
     * removes those left over from an earlier attempt.
     */
    fun validateInputs(): Boolean {
        clearErrors()

        var valid = true

        val number = addCardBinding.cardNumber.text.toString()
        // Only add mode checks the number, by length alone: "123456789" (9 characters) fails and
        // any 10 or more pass.
        if (!viewModel.editing && (number.length < 10)) {
            addCardBinding.cardInputLayout.error = activity?.getString(R.string.error_invalid_card_number)
            valid = false
        }

        val expirationInput = addCardBinding.expiration.text.toString()
        // An empty field and an unparseable date get different messages; an empty one never
        // reaches CardUtils.isInvalidDate.
        if (expirationInput.isEmpty()) {
            addCardBinding.expirationInput.error = activity?.getString(R.string.error_expiration_required)
            valid = false
        } else if (CardUtils.isInvalidDate(expirationInput)) {
            addCardBinding.expirationInput.error = activity?.getString(R.string.error_invalid_date)
            valid = false
        }

        // The address checks depend on the server setting loaded in onAttach; with it off, the
        // hidden address fields are ignored.
        if (addressRequired) {
            if (addCardBinding.addressLine1.text.toString().isEmpty()) {
                addCardBinding.addressInputLayout.error = activity?.getString(R.string.error_expiration_required)
                valid = false
            }

            if (addCardBinding.addressLine2.text.toString().isEmpty()) {
                addCardBinding.cityInputLayout.error = activity?.getString(R.string.error_expiration_required)
                valid = false
            }

            // Fails if either the shown text is blank or no jurisdiction is selected in the view
            // model, since the two are updated separately.
            if (addCardBinding.addressInputSelectedCountry.text.isNullOrEmpty() || vehicleViewModel.selectedJurisdiction().value == null) {
                addCardBinding.stateProvinceError.text = activity?.getString(R.string.error_state_province_empty)
                valid = false
            }
        }

        val zipText = addCardBinding.zipCodeEditText.text.toString()
        // For example, "A1B 2C3" passes (7 characters, 6 without the space, only letters, digits
        // and a space). "123456789" fails on length, and "12345-6789" fails on both length and the
        // hyphen.
        if (zipText.isEmpty() || zipText.length > 7 || zipText.replace(" ", "").length > 6 || !zipText.matches(Regex("^[a-zA-Z0-9 ]*\$"))) {
            addCardBinding.zipInput.error = activity?.getString(R.string.error_invalid_zip)
            valid = false
        }

        if (!viewModel.editing) {
            val cvv = addCardBinding.cvv.text
            // Add mode only: the CVV must be all digits and 3 or 4 long, so "12", "12a" and
            // "12345" fail while "123" and "1234" pass.
            if ((cvv == null) || !TextUtils.isDigitsOnly(cvv) || (cvv.length !in 3..4)) {
                addCardBinding.cvvInput.error = activity?.getString(R.string.error_invalid_cvv)
                valid = false
            }
        }
        return valid
    }

    fun onSaveClicked() {
        if (validateInputs()) {
            analytics.logEvent("account_add_card_save")
            // For example, "07/27" splits to ["07", "27"], giving month 7 and year 27. Text that
            // does not split into exactly two parts saves nothing and shows no error.
            val expiration = addCardBinding.expiration.text.toString().split("/")
            if (expiration.size == 2) {
                val number = addCardBinding.cardNumber.text.toString()
                val month = expiration[0].toInt()
                val year = expiration[1].toInt()
                val zip = addCardBinding.zipCodeEditText.text.toString()
                val ownerName = addCardBinding.nicknameEditText.text?.textOf()
                if (viewModel.editing) {
                    // Editing sends only month, year and nickname; the number, CVV and zip are not
                    // part of the update.
                    viewModel.updateCard(month, year, ownerName, null).observe(this) { resource ->
                        when (resource?.status) {
                            Status.LOADING -> {
                                addCardBinding.submit.setLoading(true)
                                activity?.let { dismissKeyboard(addCardBinding.nicknameEditText, it) }
                            }
                            Status.SUCCESS -> showCardBranding(resource)
                            Status.ERROR -> {
                                addCardBinding.submit.setLoading(false)

                                val errorCode = resource.error?.errorCode
                                // 5xx, 409 and 400/404 each get a message. Any other code, or
                                // none, only stops the spinner.
                                when {
                                    (errorCode != null) && (errorCode in 500..599) -> {
                                        showError((R.string.error_update_card_details))
                                    }
                                    errorCode == 409 -> {
                                        showError(R.string.card_already_added_error)
                                    }
                                    errorCode == 404 || errorCode == 400 -> {
                                        showError(R.string.invalid_card)
                                    }
                                }
                            }
                            else -> {
                            }
                        }
                    }
                } else {
                    // validateInputs has already required 3 or 4 digits in add mode, so for
                    // example "123" parses to 123.
                    val cvv = addCardBinding.cvv.text.toString().toInt()
                    val accountKey = AccountKeyStorage(sharedPreferences).load()
                    if (accountKey.isEmpty()) {
                        // Without a stored key, one is fetched first unless the API URL contains "api.ca"
                        val usesCaApi = applicationContext?.getString(R.string.apiUrl)?.contains("api.ca") == true
                        if (!usesCaApi) {
                            // Turns the submit spinner on through loadingObserver until the key
                            // arrives.
                            viewModel.loading.postValue(true)
                            viewModel.getAuthAccountKey()
                            // One observer at a time, for the first key to arrive: an earlier tap's
                            // observer is dropped, and this one is dropped once it has added the card.
                            viewModel.accountKey.removeObservers(this)
                            viewModel.accountKey.observe(this) { key ->
                                viewModel.accountKey.removeObservers(this)
                                viewModel.loading.postValue(false)
                                // A null key is stored as "", so the next save finds the storage
                                // empty and fetches again.
                                AccountKeyStorage(sharedPreferences).save(key ?: "")

                                addCard(number, cvv, month, year, zip, ownerName, key)
                            }
                            // Returns so that the card is added only from the key observer, after
                            // the key exists.
                            return
                        }
                    }
                    // Reached when a key was stored or when the API URL check skipped fetching, in
                    // which case accountKey may be empty.
                    addCard(number, cvv, month, year, zip, ownerName, accountKey)
                }
            }
        }
    }

    /**
     * Same status handling as the update path: LOADING shows the spinner and hides the keyboard,
     * SUCCESS goes to branding, and ERROR maps 5xx, 409 and 400/404 to messages.
     */
    private fun addCard(number: String, cvv: Int, month: Int, year: Int, zip: String, ownerName: String?, accountKey: String?) {
        viewModel.addCard(number, cvv, month, year, ownerName, null, zip).observe(this) { resource ->
            when (resource?.status) {
                Status.LOADING -> {
                    addCardBinding.submit.setLoading(true)
                    activity?.let { dismissKeyboard(addCardBinding.nicknameEditText, it) }
                }
                Status.SUCCESS -> showCardBranding(resource)
                Status.ERROR -> {
                    addCardBinding.submit.setLoading(false)

                    val errorCode = resource.error?.errorCode
                    when {
                        (errorCode != null) && (errorCode in 500..599) -> {
                            showError((R.string.error_update_card_details))
                        }
                        errorCode == 409 -> {
                            showError(R.string.card_already_added_error)
                        }
                        errorCode == 404 || errorCode == 400 -> {
                            showError(R.string.invalid_card)
                        }
                    }
                }
                else -> {
                }
            }
        }
    }

    /**
     * Resets every error validateInputs can set, including the expired-card message from
     * populateCardFields, so only this attempt's errors remain.
     */
    private fun clearErrors() {
        addCardBinding.expirationInput.error = null
        addCardBinding.addressInputLayout.error = null
        addCardBinding.cityInputLayout.error = null
        addCardBinding.stateProvinceError.text = null
        addCardBinding.zipInput.error = null
        addCardBinding.cardInputLayout.error = null
        addCardBinding.cvvInput.error = null
    }

    /**
     * On a pick, the zip field is emptied so the user enters it again for the new region.
     * setJurisdiction updates the shown text through the observer set up in onAttach, the search
     * is dismissed, and focus moves to zip.
     */
    private fun openJurisdictionSearch() {
        val jurisdictionSearchController = JurisdictionSearchController.newInstance(
            args.getString(
                COUNTRY_CODE
            )
        )
        router.pushController(RouterTransaction.with(jurisdictionSearchController).withHandler(false))
        subscribeTo(disposables,
            jurisdictionSearchController.selectionObservable()
                .subscribe {
                    clearTextField(addCardBinding.zipCodeEditText)
                    vehicleViewModel.setJurisdiction(it)
                    jurisdictionSearchController.dismiss()
                    addCardBinding.zipCodeEditText.requestFocus()
                }
        )
    }

    /**
     * Edit mode hides the number input and shows the card's tail instead; for example, tail "4242"
     * shows "*4242". An expired card gets an expiration error but can still be saved with a new
     * date.
     */
    private fun populateCardFields(card: Card, view: View) {
        addCardBinding.cardName.setCompoundDrawablesWithIntrinsicBounds(CardUtils.cardIcon(card, activity as Context), null, null, null)
        addCardBinding.cardName.text = "*" + card.tail
        addCardBinding.cardInputLayout.visibility = View.GONE
        addCardBinding.nicknameEditText.setText(card.name)
        addCardBinding.zipCodeEditText.setText(card.postalCode)
        addCardBinding.expiration.setText(CardUtils.expirationText(card))
        if (card.isExpired()) {
            addCardBinding.expirationInput.error = activity?.getString(R.string.expired_card)
        }
    }

    /**
     * Shows or hides the three address inputs together so they always match addressRequired.
     */
    private fun updateAddressVisibility(visible: Boolean) {
        addCardBinding.addressInputLayout.visibility = if (visible) View.VISIBLE else View.GONE
        addCardBinding.cityInputLayout.visibility = if (visible) View.VISIBLE else View.GONE
        addCardBinding.stateProvince.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * First step of the Mastercard path: prepare the sound-and-animation branding, and when it
     * completes, play it on sensoryRetry.
     */
    private fun setupSecuredBy(cardData: Resource<Card?>) {
        requestBuilder.prepare(
            BrandingMode.SOUND_AND_ANIMATION,
            "securedby",
            BrandingEnvironment.PRODUCTION,
            sonicMerchant,
            context = activity as Context,
            listener = object : SonicCompletionListener {
                override fun onComplete(status: Int) {
                    setupRetryBranding(cardData)
                }
            }
        )
    }

    /**
     * The state listener is where the save finally continues, into onCardSaved.
     */
    private fun setupRetryBranding(cardData: Resource<Card?>) {
        requestBuilder.play(addCardBinding.sensoryRetry, object : SonicStateListener {
            override fun onStateChanged(state: Int) {
                onCardSaved(cardData)
            }
        })
    }

    /**
     * One of three outcomes, checked in order: an ongoing processing flow receives the new card,
     * purchase-wallet or onboarding entry navigates onward, and anything else asks the card list
     * to reload. The screen is popped in every case.
     */
    private fun onCardSaved(cardData: Resource<Card?>) {
        if (viewModel.processing) {
            viewModel.selectedCard.value = cardData.data
        } else if (args.getBoolean(FROM_PURCHASE_WALLET) || args.getBoolean(SETUP_PROFILE_SCREEN_DURING_ONBOARDING)) {
            navigateAfterSave(cardData)
        } else {
            cardListSharedViewModel.reloadRequested.value = true
        }

        popController()
    }

    /**
     * The card is selected first, so every branch below sees it. FROM_CARD_LIST is tested first:
     * create(fromPurchaseWallet = true, fromCardList = true) only notifies, without navigating.
     * Wallet-only or plain flows go to the quote when quoteId is set and otherwise just notify.
     */
    private fun navigateAfterSave(cardData: Resource<Card?>) {
        cardData.data?.let { paymentSharedViewModel.selectCard(it) }
        when {
            args.getBoolean(FROM_CARD_LIST) -> paymentSharedViewModel.notifyCardSaved(true)
            args.getBoolean(SETUP_PROFILE_SCREEN_DURING_ONBOARDING) -> onBoardingNavigationEventHandler.navigateToNextStep(this.router, this, true)
            args.getBoolean(IS_WALLET_ONLY) -> {
                quoteId?.let {
                    mainNavigationEventHandler.navigateToWalletQuote(this.router, it, this, true, true)
                } ?: paymentSharedViewModel.notifyCardSaved(true)
            }
            else -> {
                quoteId?.let {
                    mainNavigationEventHandler.navigateToQuote(this.router, it, this, true, true)
                } ?: paymentSharedViewModel.notifyCardSaved(true)
            }
        }
    }

    /**
     * The comparison is exact and case-sensitive; a null card or type takes the generic animation
     * path. Either path ends in onCardSaved.
     */
    private fun showCardBranding(cardData: Resource<Card?>) {
        if (cardData.data?.type.equals("mastercard")) {
            addCardBinding.sensoryBranding.visibility = View.GONE
            addCardBinding.sensoryRetry.visibility = View.VISIBLE
            setupSecuredBy(cardData)
        } else {
            addCardBinding.sensoryRetry.visibility = View.GONE
            animateBranding(addCardBinding.sensoryBranding, activity, cardData.data) { onCardSaved(cardData) }
        }
    }

    /**
     * A null value is treated as not loading.
     */
    private val loadingObserver = Observer<Boolean> { loading ->
        addCardBinding.submit.setLoading(loading ?: false)
    }

    /**
     * Unlike the per-request handlers, this one also clears the loading flag and maps 403 to a
     * network error. Codes outside these ranges show nothing.
     */
    private val paymentErrorObserver = Observer<Int> { errorCode ->
        viewModel.loading.postValue(false)

        when {
            errorCode in 500..599 -> {
                showError((R.string.error_update_card_details))
            }
            errorCode == 409 -> {
                showError(R.string.card_already_added_error)
            }
            errorCode == 404 || errorCode == 400 -> {
                showError(R.string.invalid_card)
            }
            errorCode == 403 -> {
                showError(R.string.error_network)
            }
        }
    }
}
