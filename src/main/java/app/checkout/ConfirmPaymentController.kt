/*
 * Runs the confirm-payment screen, which pays either for a new parking session or for an extension
 * of an existing one; subclasses supply the quote layout, the confirm click listener and the
 * wallet-only flow. initPayments reads the arguments, injects dependencies and gets the view
 * models, and onAttach then binds views and registers LiveData observers, so initPayments must run
 * first. When a quote arrives, its observer shows the details or ends loading. A payment item can
 * be picked in the selector, restored from a session, added as a card or returned from Google Pay,
 * and a selected item updates the selector and can confirm at once. Confirming calls
 * confirmExtension or, after the notification permission check, confirmSession; outcomes reach
 * ConfirmPaymentSharedViewModel before the screen pops or finishes the activity.
 */
package app.checkout

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.wallet.AutoResolveHelper
import com.google.android.gms.wallet.PaymentData
import com.google.android.material.appbar.MaterialToolbar
import com.sylatix.sonic.widget.SonicView
import com.passportparking.mobile.parkomaha.R
import com.visa.SensoryBrandingView
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.reObserve
import io.parking.core.data.payments.PaymentOption
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.quote.Quote
import io.parking.core.data.quote.acceptedPaymentMethods
import io.parking.core.data.quote.acceptedPaymentTypes
import io.parking.core.data.quote.allAcceptedOfferPaymentTypes
import io.parking.core.data.quote.isWalletOnly
import io.parking.core.data.quote.validWallets
import io.parking.core.data.quote.walletFlags
import io.parking.core.data.session.Session
import io.parking.core.data.wallet.Wallet
import io.parking.core.ui.widgets.AlphaButton
import io.parking.core.ui.widgets.LoadingButton
import io.parking.core.ui.widgets.payment.PaymentSelector
import app.analytics.logErrorEvent
import app.analytics.logPurchase
import app.branding.BrandingEnvironment
import app.branding.BrandingMode
import app.branding.listener.SonicCompletionListener
import app.branding.listener.SonicStateListener
import app.checkout.actions.confirmExtension
import app.checkout.actions.confirmSession
import app.checkout.actions.editParking
import app.checkout.actions.handlePaymentItem
import app.checkout.actions.handleQuoteExpired
import app.checkout.actions.openRedeem
import app.checkout.actions.showQuoteDetails
import di.Injector
import extensions.addSubscription
import extensions.firstClicks
import extensions.playSensoryBranding
import app.location.LocationServicesState
import navigation.MainNavigationEventHandler
import notification.SnackbarMessage
import app.operator.ActivityContextHelper
import payment.PaymentItem
import app.payment.ui.BasePaymentController
import app.payments.carousel.PaymentCarouselAdapter
import checkoutmethod.CardMethod
import checkoutmethod.WalletPurchaseItem
import checkoutmethod.GooglePayMethod
import checkoutmethod.WalletSelectorItem
import app.theme.TransitionAnimator
import org.json.JSONException
import org.json.JSONObject
import javax.inject.Inject

/**
 * Abstract base whose subclasses implement updateQuoteView, createConfirmClickListener and
 * proceedWithWalletOnly; the Bundle constructor passes the args whose BUNDLE_* keys configure the
 * screen.
 */
abstract class ConfirmPaymentController : BasePaymentController {
    constructor() : super()
    constructor(args: Bundle) : super(args)

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory
    /**
     * Created in initPayments straight from the factory rather than through a ViewModelProvider,
     * so no ViewModelStore holds it.
     */
    lateinit var viewModel: SessionViewModel
    /**
     * Scoped to the activity in initPayments, so the payment selection, added card and Google Pay
     * token are shared with other controllers of the same activity.
     */
    lateinit var paymentSharedViewModel: PaymentSharedViewModel
    /**
     * Also activity-scoped; receives the session ids and result flags set just before this screen
     * closes.
     */
    lateinit var confirmPaymentSharedViewModel: ConfirmPaymentSharedViewModel
    @Inject
    lateinit var operatorPreferences: ActivityContextHelper
    /**
     * Opened in initPayments as the private "payments" preferences file.
     */
    lateinit var sharedPreferences: SharedPreferences
    @Inject
    lateinit var mainNavigationEventHandler: MainNavigationEventHandler
    /**
     * Built in initPayments from the activity; onAttach reads the last known location from it only
     * when location permission is already granted.
     */
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * True when args hold a non-zero BUNDLE_SESSION_ID; it routes confirming to confirmExtension
     * and hides the selector caret.
     */
    var extendingSession = false
    /**
     * Set true in initPayments so the first quote after setup opens the quote details;
     * quoteObserver clears it.
     */
    var showNextQuoteDetails = false
    /**
     * Read with getLong, which gives 0 for a missing key, so it is never null once initPayments
     * has run.
     */
    private var sessionId: Long? = null
    private var addedCardId: Long? = null
    var zoneSmsEnabled = false
    /**
     * Set in onAttach from a successful user load: true when the user has a paypalId.
     */
    var paypalLinked = false
        private set
    /**
     * Set in onAttach from the operator details, false when the result carries no data.
     */
    var commercialZone = false
    /**
     * Content is made INVISIBLE, not GONE, so the layout keeps its size behind the progress
     * circle; nestedScrollView is lateinit, so this must not fire before onAttach binds it.
     */
    private val loadingObserver = Observer<Boolean> { loading ->
        view?.findViewById<ProgressBar>(R.id.loadingCircle)?.visibility = if (loading) View.VISIBLE else View.GONE
        view?.findViewById<LinearLayout>(R.id.scrollView)?.visibility = if (loading) View.INVISIBLE else View.VISIBLE
        nestedScrollView.visibility = if (loading) View.INVISIBLE else View.VISIBLE
    }
    private val submittingObserver = Observer<Boolean> { submitting ->
        confirmButton.setLoading(submitting)
    }
    /**
     * An extension loads the session for sessionId; a later quote with a payment already chosen
     * only ends loading; otherwise, as for the first quote after initPayments, the flag is cleared
     * and details are shown. The merchant-of-record info is hidden whenever
     * passportIsMerchantOfRecord is false and is not made visible again here.
     */
    private val quoteObserver = Observer<Quote> { quote ->
        view?.let { updateQuoteView(quote, it) }

        if (!quote.passportIsMerchantOfRecord) {
            view?.findViewById<LinearLayout>(R.id.infoMerchantOfRecord)?.visibility = View.GONE
        }
        if (extendingSession) {
            sessionId?.let { viewModel.loadSessionForExtension(it) }
        } else if (!showNextQuoteDetails && paymentSharedViewModel.selectedPaymentItem.value != null) {
            viewModel.loading.postValue(false)
        } else {
            showNextQuoteDetails = false
            showQuoteDetails(quote)
        }
    }
    /**
     * Runs on each change of the shared selection, including null; button text and selector
     * visibility depend only on whether the quote is wallet-only, and extensions keep the caret
     * hidden.
     */
    private val paymentItemObserver = Observer<PaymentItem?> { value ->
        val walletOnly = viewModel.quote.value?.isWalletOnly() == true
        if (walletOnly) {
            paymentSelector.visibility = View.GONE
            confirmButton.setButtonText(getString(R.string.confirm_parking_session))
        } else {
            paymentSelector.visibility = View.VISIBLE
            confirmButton.setButtonText(getString(R.string.confirm_payment))
        }

        if (extendingSession) {
            paymentSelector.setCaretVisibility(View.GONE)
        }

        value?.let {
            paymentSelector.setPaymentItem(it)
            handlePaymentItem(it)
            // Once an item is selected, the new wallet view is hidden unless the args ask to show
            // several wallet offers.
            if (!args.getBoolean("BUNDLE_SHOW_MULTIPLE_WALLET_OFFERS")) {
                view?.findViewById<View>(R.id.newWallet)?.visibility = View.GONE
            }
        }

        // A payment item that already carries a token or wallet selection is confirmed right away
        val googlePayToken = (value as? GooglePayMethod)?.token
        // Example: GooglePayMethod("") from onPaymentTypeSelected has an empty token, so all three
        // checks fail and the observer returns; a WalletSelectorItem with a purchase token goes on
        // to onConfirmClicked.
        if (googlePayToken.isNullOrEmpty()) {
            val gPayToken = (value as? WalletPurchaseItem)?.purchaseData?.gPayToken
            if (gPayToken.isNullOrEmpty()) {
                val walletToken = (value as? WalletSelectorItem)?.purchaseToken
                if (walletToken.isNullOrEmpty()) return@Observer
            }
        }

        view?.let { onConfirmClicked(it) }
    }

    /**
     * Submitting is cleared first so the confirm button stops its spinner before the error
     * appears.
     */
    private val errorObserver = Observer<Int> { errorString ->
        viewModel.submitting.postValue(false)
        showError(errorString)
    }
    var cards: List<Card> = listOf()
    var wallets: List<Wallet> = listOf()
    /**
     * Computed once in initPayments from the isCommercialZoneSelected argument and applied to the
     * toolbar icon and confirm button in onAttach.
     */
    var themeColor: Int = 0
        private set
    lateinit var confirmButton: LoadingButton
    lateinit var paymentSelector: PaymentSelector
    lateinit var newWallet: View
    lateinit var nestedScrollView: NestedScrollView
    var carouselAdapter: PaymentCarouselAdapter? = null

    /**
     * A ShowLoadingEvent stores its id as pending and notifies with true; a ShowErrorEvent stores
     * the id and notifies with showError; any other event notifies with defaults. Then the screen
     * closes: the whole activity when opened from active sessions, otherwise only this controller.
     */
    private val resultObserver = Observer<SessionEvent> { result ->
        when (result) {
            is ShowLoadingEvent -> {
                confirmPaymentSharedViewModel.setPendingSessionId(result.sessionId)
                confirmPaymentSharedViewModel.notifyResult(true)
            }
            is ShowErrorEvent -> {
                confirmPaymentSharedViewModel.setSessionId(result.sessionId)
                confirmPaymentSharedViewModel.notifyResult(showError = true)
            }
            else -> confirmPaymentSharedViewModel.notifyResult()
        }
        if (args.getBoolean("BUNDLE_FROM_ACTIVE_SESSIONS")) {
            activity?.finish()
        } else {
            popController()
        }
    }

    /**
     * Only SUCCESS is handled. The session's card wins over its wallet, and the wallet over a
     * thirdParty value equal to the lowercase GOOGLEPAY name, "googlepay"; a wallet on a
     * wallet-only quote then continues through proceedWithWalletOnly.
     */
    private val createSessionObserver = Observer<Resource<Session>> { resource ->
        if (resource?.status == Status.SUCCESS) {
            viewModel.loading.postValue(false)
            if (resource.data?.card != null) {
                resource.data?.card?.let {
                    paymentSharedViewModel.selectPaymentItem(CardMethod(it))
                    paymentSharedViewModel.selectCard(it)
                }
            } else if (resource.data?.wallet != null) {
                resource.data?.wallet?.let {
                    paymentSharedViewModel.selectPaymentItem(WalletSelectorItem(it))
                    paymentSharedViewModel.selectWallet(it)
                    if (viewModel.quote.value?.isWalletOnly() == true) {
                        proceedWithWalletOnly()
                    }
                }
            } else if (resource.data?.thirdParty == PaymentOption.PaymentMethodTypes.GOOGLEPAY.name.lowercase()) {
                // The session carries no Google Pay token, so an empty-token item is selected,
                // which paymentItemObserver does not confirm on its own.
                paymentSharedViewModel.selectPaymentItem(GooglePayMethod(""))
            }
        }
    }
    /**
     * Success with session data plays the branding, which then finishes the session; success
     * without data shows the quote error.
     */
    val extendSessionObserver = Observer<Resource<Session>> { resource ->
        if (resource?.status == Status.SUCCESS) {
            resource.data?.let { showSensoryBranding(it) } ?: run {
                showUseQuoteError()
            }
        } else if (resource?.status == Status.ERROR) {
            analytics.logErrorEvent("extend_session_confirm_pay_error", resource)

            // Example: a 4xx error whose message is "Quote Expired" runs handleQuoteExpired, any
            // other 4xx shows the duplicate transaction text, and a 500 shows the quote error.
            resource.error?.let {
                if (it.code in 400..499) {
                    if (resource.message == PaymentErrorType.QUOTE_EXPIRED.errorType) {
                        handleQuoteExpired()
                    } else {
                        showError(R.string.error_payment_duplicate_transaction_message)
                    }
                } else {
                    showUseQuoteError()
                }
            }
            // An ERROR without an error object also ends in the quote error.
            resource.error ?: run {
                showUseQuoteError()
            }
        }
    }

    abstract fun updateQuoteView(quote: Quote, view: View)

    /**
     * Returned by getControllerName; initPayments switches it to the extension name when
     * extending.
     */
    private var screenName: String = "base_create_session_confirm_pay"

    // Mastercard payments play the Sonic branding, all others the sensory branding view
    private fun showSensoryBranding(session: Session) {
        // Kotlin's nullable equals returns false for a null card or type, so such sessions take
        // the else branch; the match is case-sensitive.
        if (session.card?.type.equals("mastercard")) {
            view?.findViewById<SensoryBrandingView>(R.id.sensoryBranding)?.visibility = View.GONE
            view?.findViewById<SonicView>(R.id.masterSensoryBranding)?.visibility = View.VISIBLE
            startSonicCheckout(session)
        } else {
            view?.findViewById<SonicView>(R.id.masterSensoryBranding)?.visibility = View.GONE

            // The session card is handed to playSensoryBranding, and finishSession runs from the
            // lambda it is given.
            view?.findViewById<SensoryBrandingView>(R.id.sensoryBranding)?.playSensoryBranding(activity, session.card) {
                finishSession(session)
            }
        }
    }

    /**
     * Common exit after a successful extension: logs a purchase for the last transaction only,
     * stores the session id, also as the wallet session id for wallet-only quotes, notifies, then
     * closes the same way resultObserver does.
     */
    private fun finishSession(session: Session) {
        session.transactions?.let { transactions ->
            transactions.lastOrNull()?.let { transaction ->
                analytics.logPurchase(session, transaction)
            }
        }
        if (viewModel.quote.value?.isWalletOnly() == true) {
            confirmPaymentSharedViewModel.setWalletSessionId(session.id)
        }
        confirmPaymentSharedViewModel.setSessionId(session.id)
        confirmPaymentSharedViewModel.notifyResult()
        if (args.getBoolean("BUNDLE_FROM_ACTIVE_SESSIONS")) {
            activity?.finish()
        } else {
            popController()
        }
    }

    /**
     * Prepares sound-and-animation branding for checkout; the status passed to onComplete is
     * ignored, so playback starts whatever it reports.
     */
    private fun startSonicCheckout(session: Session) {
        requestBuilder.prepare(
                BrandingMode.SOUND_AND_ANIMATION,
                "checkout",
                BrandingEnvironment.PRODUCTION,
                sonicMerchant,
                context = activity as Context,
                listener = object : SonicCompletionListener {
                    override fun onComplete(status: Int) {
                        startSensoryBranding(session)
                    }
                })
    }

    /**
     * Plays into the masterSensoryBranding view and calls finishSession from onStateChanged for
     * whatever state is reported.
     */
    private fun startSensoryBranding(session: Session) {
        requestBuilder.play(view?.findViewById<SonicView>(R.id.masterSensoryBranding), object : SonicStateListener {
            override fun onStateChanged(state: Int) {
                finishSession(session)
            }
        })
    }

    abstract fun createConfirmClickListener(): View.OnClickListener

    override fun getControllerName(): String {
        return screenName
    }

    open fun setScreenName(name: String) {
        screenName = name
    }

    /**
     * Shared entry for the confirm button, the auto-confirm in paymentItemObserver and
     * readyToConfirm. An extension needs both sessionId and a loaded quote, else nothing happens;
     * the token sent is the wallet purchase token or Google Pay token, null for cards and other
     * items.
     */
    fun onConfirmClicked(view: View) {
        if (extendingSession) {
            analytics.logEvent("extend_session_confirm_pay")
            sessionId?.let { id ->
                viewModel.quote.value?.let { quote ->
                    val token = when (val item = paymentSelector.getPaymentItem()) {
                        is WalletSelectorItem -> item.purchaseToken
                        is GooglePayMethod -> item.token
                        else -> null
                    }
                    confirmExtension(id, quote, paymentSelector.getPaymentItem()?.type, token, view)
                }
            }
        } else {
            // From Android 13 on, the notification permission is asked for before paying
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(activity as Context, "android.permission.POST_NOTIFICATIONS")
                        != PackageManager.PERMISSION_GRANTED) {
                    // Request code 101 is matched in onRequestPermissionsResult, which resumes the
                    // payment; returning here keeps it from being submitted twice.
                    requestPermissions(arrayOf("android.permission.POST_NOTIFICATIONS"), 101)
                    return
                }
            }
            submitPayment()
        }
    }

    /**
     * Views are bound before any observer is registered because the observers use the lateinit
     * confirmButton, paymentSelector and nestedScrollView. Loading is set true before the quote is
     * requested so content stays hidden until an observer clears it.
     */
    override fun onAttach(view: View) {
        super.onAttach(view)

        val toolbar = view.findViewById<MaterialToolbar>(R.id.toolbar)
        confirmButton = view.findViewById(R.id.confirmButton)
        paymentSelector = view.findViewById(R.id.paymentSelector)
        newWallet = view.findViewById(R.id.newWallet)
        nestedScrollView = view.findViewById(R.id.nestedScrollView)

        val showLogo = args.getBoolean("BUNDLE_FROM_ACTIVE_SESSIONS", false)
        setupToolbar(toolbar, true, showLogoText = showLogo)
        toolbar.navigationIcon?.setTint(themeColor)

        viewModel.loading.reObserve(this, loadingObserver)
        viewModel.loading.postValue(true)
        viewModel.submitting.reObserve(this, submittingObserver)
        viewModel.quote.reObserve(this, quoteObserver)
        // Only a SUCCESS resource updates paypalLinked; loading and error states leave it
        // unchanged.
        viewModel.getUser(true).observe(this) { resource ->
            if (resource.status != Status.SUCCESS) return@observe
            paypalLinked = resource.data?.paypalId != null
        }

        val quoteIdArgument: Long = args.getLong("BUNDLE_QUOTE_ID")
        // The quote is loaded and the shared payment state reset only when the view model has no
        // quote id or a different one, so reattaching for the same quote keeps the current
        // selection.
        if (viewModel.quoteId == null || viewModel.quoteId != quoteIdArgument) {
            viewModel.loadQuote(args.getLong("BUNDLE_QUOTE_ID"))
            paymentSharedViewModel.reset()
        }

        confirmButton.setButtonColor(themeColor)
        paymentSharedViewModel.cardAdded.reObserve(this, Observer { added ->
            if (added == false) return@Observer
            // Relies on addedCard being set whenever cardAdded is true; the new card becomes the
            // selection and the selector is shown again.
            paymentSharedViewModel.selectPaymentItem(CardMethod(paymentSharedViewModel.addedCard.value!!))
            paymentSharedViewModel.selectCard(paymentSharedViewModel.addedCard.value!!)
            paymentSelector.visibility = View.VISIBLE
            confirmButton.setButtonText(getString(R.string.confirm_payment))
        })
        paymentSharedViewModel.selectedPaymentItem.reObserve(this, paymentItemObserver)
        paymentSharedViewModel.errorMessage.reObserve(this, errorObserver)

        disposables.addSubscription(paymentSelector.firstClicks().subscribe {
            // Navigation happens only when a quote is loaded; its wallet flags, accepted methods
            // and valid wallets go to the payment methods screen with the current selection.
            val supportedPaymentMethods = viewModel.quote.value?.acceptedPaymentMethods
            val validWallets = viewModel.quote.value?.validWallets ?: emptyList()

            analytics.logEvent("create_session_add_payment")
            viewModel.quote.value?.let { quote ->
                mainNavigationEventHandler.openPaymentMethods(
                        viewModel.quote.value?.walletFlags ?: emptyList(),
                        router,
                        quote.zoneId,
                        quote.id,
                        supportedPaymentMethods,
                        validWallets,
                        paymentSharedViewModel.selectedPaymentItem.value,
                        false,
                        this)
            }
        })

        confirmButton.getButton()?.setOnClickListener(createConfirmClickListener())

        // Location is read only if permission is already granted, and a null last location is
        // ignored.
        if (LocationServicesState.isPermissionGranted(activity as Context)) {
            fusedLocationClient.lastLocation
                    .addOnSuccessListener { location: Location? ->
                        location?.let { viewModel.updateLocation(location) }
                    }
        }

        view.findViewById<AlphaButton>(R.id.editParkingButton)?.setOnClickListener { editParking() }
        view.findViewById<AlphaButton>(R.id.redeemButton)?.setOnClickListener { openRedeem() }

        // Session events and the created session are observed after views and selection are wired,
        // since these observers close the screen or change the selection.
        viewModel.sessionEvents.reObserve(this, resultObserver)
        viewModel.setZoneSmsEnabled(args.getBoolean("BUNDLE_ZONE_SMS_ENABLED"))
        viewModel.session.reObserve(this, createSessionObserver)

        // addedCardId is 0 when the argument was absent. A SUCCESS or ERROR result carrying card
        // data selects that card, but only while no card is selected; other states are ignored.
        addedCardId?.let { cardId ->
            viewModel.getCard(cardId).observe(this) {
                when (it.status) {
                    Status.SUCCESS, Status.ERROR -> {
                        if (paymentSharedViewModel.selectedCard == null) {
                            val card = it.data ?: return@observe
                            paymentSharedViewModel.selectPaymentItem(CardMethod(card))
                            paymentSharedViewModel.selectCard(card)
                        }
                    }

                    else -> {
                    }
                }
            }
        }

        // Fires once per attach: on the first true value the observer removes itself, shows the
        // button spinner and confirms with the attached view.
        paymentSharedViewModel.readyToConfirm.reObserve(this, Observer { ready ->
            if (ready == false) return@Observer

            confirmButton.setLoading(true)
            paymentSharedViewModel.readyToConfirm.removeObservers(this)
            onConfirmClicked(view)
        })

        // Both SUCCESS and ERROR update commercialZone; missing details count as not commercial.
        viewModel.operatorRepository.getOperator(true).observe(this, { result ->
            if (result.status == Status.SUCCESS || result.status == Status.ERROR) {
                val details = result.data

                commercialZone = details?.isCommercial() ?: false
            }
        })
    }

    /**
     * The grant results are not checked, so payment goes ahead after the dialog whether or not
     * notifications were allowed.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == 101) {
            submitPayment()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only results of the Google Pay request are handled. Submitting is cleared for every result
        // code, including a cancel, which shows no error.
        if (requestCode == LOAD_PAYMENT_DATA_REQUEST_CODE) {
            viewModel.submitting.postValue(false)
            when (resultCode) {
                Activity.RESULT_OK -> {
                    // A successful result with no intent returns silently, with submitting already
                    // cleared.
                    data ?: return
                    try {
                        // The token is read from paymentMethodData.tokenizationData.token in the
                        // payment JSON; a missing key throws JSONException and shows the generic
                        // payment failure.
                        PaymentData.getFromIntent(data)?.toJson()?.let { paymentData ->
                            val token = JSONObject(paymentData).getJSONObject("paymentMethodData")
                                    .getJSONObject("tokenizationData")
                                    .getString("token")
                            paymentSharedViewModel.setGooglePayToken(token)
                        }
                    } catch (err: JSONException) {
                        showError(PaymentErrorType.PAYMENT_FAILED.errorString)
                    }
                }
                AutoResolveHelper.RESULT_ERROR -> {
                    showError(PaymentErrorType.PAYMENT_FAILED.errorString)
                }
            }
        }
    }

    /**
     * Called from createSessionObserver when a restored wallet session belongs to a wallet-only
     * quote.
     */
    abstract fun proceedWithWalletOnly()

    /**
     * Does nothing without a view or a loaded quote. Example: a first payment option total of 0F
     * confirms even with no item selected; a null total, or one of 5F, needs a selected item, else
     * a snackbar asks for one.
     */
    private fun submitPayment() {
        val quote = viewModel.quote.value
        view?.let {
            if (quote != null) {
                val total = quote.paymentOptions?.firstOrNull()?.total
                if (total == 0F) {
                    val paymentMethod = paymentSelector.getPaymentItem()
                    confirmSession(paymentMethod)
                    return@let
                } else if (paymentSelector.getPaymentItem() == null) {
                    analytics.logEvent("create_session_confirm_payment_required")

                    val errorString = resources?.getString(R.string.error_payment_type_required)
                            ?: ""
                    enqueueNotification(SnackbarMessage.create(errorString))
                    return@let
                } else {
                    val paymentMethod = paymentSelector.getPaymentItem()
                    confirmSession(paymentMethod)
                }
            }
        }
    }

    /**
     * Picks the types accepted across all offers or for the current offer, an empty list without a
     * quote, then passes them through filterPaymentTypes from the base controller.
     */
    fun paymentTypesFor(allOffers: Boolean): List<String> {
        val paymentTypes = if (allOffers) {
            viewModel.quote.value?.allAcceptedOfferPaymentTypes ?: emptyList()
        } else {
            viewModel.quote.value?.acceptedPaymentTypes ?: emptyList()
        }
        return filterPaymentTypes(paymentTypes)
    }

    /**
     * The type is compared with localized string resources, so callers must pass that same text;
     * unknown types do nothing. Google Pay needs a quote id and selects an empty-token item,
     * navigating only when asked, while card and paypal hand the navigate flag to the handler.
     */
    fun onPaymentTypeSelected(type: String, navigate: Boolean) {
        if (type == getString(R.string.google_pay)) {
            viewModel.quoteId?.let { quoteId ->
                paymentSharedViewModel.selectPaymentItem(GooglePayMethod(""))
                if (navigate) {
                    mainNavigationEventHandler.openGooglePay(router, quoteId, this)
                }
            }
        } else if (type == getString(R.string.credit_card)) {
            mainNavigationEventHandler.openAddCard(router, viewModel.quoteId, navigate)
        } else if (type == getString(R.string.paypal)) {
            mainNavigationEventHandler.openPaypal(router, viewModel.quoteId, navigate, false)
        }
    }

    /**
     * Observers whose callbacks use this view are removed, notably readyToConfirm, which would
     * otherwise confirm through a destroyed view.
     */
    override fun onDestroyView(view: View) {
        super.onDestroyView(view)
        paymentSharedViewModel.selectedPaymentItem.removeObserver(paymentItemObserver)
        paymentSharedViewModel.readyToConfirm.removeObservers(this)
        viewModel.extendSessionResult.removeObservers(this)
        viewModel.createSessionResult().removeObservers(this)
    }

    /**
     * Must run before onAttach, since it sets the lateinit view models and location client the
     * observers use; Injector.inject comes before any use of viewModelFactory.
     */
    override fun initPayments() {
        super.initPayments()
        sessionId = args.getLong("BUNDLE_SESSION_ID")
        addedCardId = args.getLong("BUNDLE_ADDED_CARD_ID")
        // getLong gives 0 for a missing key, so 0 means a new session rather than an extension.
        extendingSession = sessionId != 0L && sessionId != null
        if (extendingSession) {
            setScreenName("extend_session_confirm")
        }
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(activity as Activity)

        Injector.inject(this)
        // Throws when the controller has no activity, since both shared view models are scoped to
        // it.
        paymentSharedViewModel = activity?.let {
            ViewModelProvider(it as FragmentActivity, viewModelFactory)[PaymentSharedViewModel::class.java]
        } ?: throw Exception("Invalid Activity")
        confirmPaymentSharedViewModel = ViewModelProvider(activity as FragmentActivity, viewModelFactory)[ConfirmPaymentSharedViewModel::class.java]
        viewModel = viewModelFactory.create(SessionViewModel::class.java)
        sharedPreferences = (activity as Context).getSharedPreferences("payments", Context.MODE_PRIVATE)
        showNextQuoteDetails = true
        themeColor = TransitionAnimator.getThemeColor(activity as Context, args.getBoolean("isCommercialZoneSelected"))
    }

    /**
     * errorType is the message text compared with server errors, as extendSessionObserver does for
     * QUOTE_EXPIRED, and errorString is the resource shown; PAYMENT_FAILED is shown for Google Pay
     * failures in onActivityResult.
     */
    enum class PaymentErrorType(val errorType: String, val errorString: Int) {
        AUTO_RECHARGE("Auto recharge disabled", R.string.error_payment_auto_recharge_disabled),
        CARD_DECLINED("Card declined", R.string.error_payment_card_declined),
        DUPLICATE_TRANSACTION("Duplicate transaction", R.string.error_payment_duplicate_transaction_message),
        INVALID_CARD_ADDRESS("Invalid card address", R.string.error_payment_invalid_card_address),
        INVALID_EXPIRATION_DATE("Invalid card expiration date", R.string.error_payment_invalid_card_expiration_date),
        INVALID_CARD_NUMBER("Invalid card number", R.string.error_payment_invalid_card_number),
        INVALID_CARD_TYPE("Invalid card type", R.string.error_payment_invalid_card_type),
        QUOTE_EXPIRED("Quote Expired", R.string.error_payment_quote_expired),
        REPARK_LOCKOUT("Repark lockout", R.string.error_payment_repark_lockout),
        PAYMENT_FAILED("", R.string.error_payment_failed)
    }
}
