/*
 * Gives Conductor payment screens a shared base. It drives an AndroidX lifecycle from the
 * controller's own view callbacks, runs one-time setup on the first view creation, binds the
 * toolbar's navigation icon, shows snackbar errors and info, and wraps Google Pay readiness checks
 * and payment requests. The first onCreateView calls initServices, which creates the snackbar
 * queue and the payments client, then initPayments and onFirstAttach. Every view creation then
 * calls createView and, through the lifecycle listener, bindViews, onViewCreated and onViewBound
 * in that order. readyToPay records Google Pay readiness, and sortPaymentTypes reads it to decide
 * whether to offer Google Pay.
 */
package app.payment.ui

import analytics.Analytics
import analytics.AnalyticsImpl
import app.checkout.ConfirmPaymentController
import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.changehandler.FadeChangeHandler
import com.bluelinelabs.conductor.changehandler.SimpleSwapChangeHandler
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.google.android.gms.wallet.AutoResolveHelper
import com.google.android.gms.wallet.IsReadyToPayRequest
import com.google.android.gms.wallet.PaymentDataRequest
import com.google.android.gms.wallet.PaymentsClient
import com.google.android.material.appbar.MaterialToolbar
import com.passportparking.mobile.parkomaha.R
import googlepay.PaymentDataRequestBuilder
import googlepay.RequestType
import io.reactivex.disposables.CompositeDisposable
import io.parking.core.data.payments.PaymentOption
import logging.Logger
import notification.SnackbarBuilder
import notification.SnackbarMessage
import org.json.JSONException
import request.RequestBuilder
import sonic.SonicMerchant
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Base controller with shared toolbar, notification, analytics and Google Pay handling.
 */
abstract class BasePaymentController : Controller, LifecycleOwner {
    /**
     * Receives the events sent by the lifecycle listener in init, so observers bound to this owner
     * follow the view's attach and detach and end at destroy.
     */
    private val lifecycleRegistry = LifecycleRegistry(this)
    lateinit var analytics: Analytics
    /**
     * Guards the one-time setup in onCreateView, which Conductor calls again each time the view is
     * recreated.
     */
    private var viewInitialized = false
    var toolbar: MaterialToolbar? = null
        private set
    /**
     * Null until bindToolbar first reads the top change handler; after that it is fixed, and it is
     * kept across saved state so a restored controller shows the same icon.
     */
    private var isSwap: Boolean? = null
    /**
     * Null until initServices runs with an activity; until then enqueued notifications are
     * dropped.
     */
    private var notificationQueue: SnackbarBuilder? = null

    lateinit var sonicMerchant: SonicMerchant
    open fun getControllerName(): String = "base_controller"

    val disposables = CompositeDisposable()
    /**
     * Returns the same object as disposables, so both names are disposed together in onDestroy.
     */
    val compositeDisposable get() = disposables
    val requestBuilder = RequestBuilder()
    /**
     * Set only by initServices, so readyToPay and requestPayment must run only after the first
     * view has been created with an activity present.
     */
    private lateinit var paymentsClient: PaymentsClient

    /**
     * Written only by the readyToPay completion listener and false until a check succeeds with
     * true, so sortPaymentTypes leaves Google Pay out before then.
     */
    private var googlePayReady = false

    /**
     * Falls back to an empty string while the controller has no activity; getString and
     * getStringRes only forward here.
     */
    fun getStringOrEmpty(@StringRes id: Int): String = activity?.resources?.getString(id) ?: ""
    fun getString(@StringRes id: Int): String = getStringOrEmpty(id)
    fun getStringRes(@StringRes id: Int): String = getStringOrEmpty(id)

    fun showServerError() {
        showError(R.string.server_error)
    }

    fun showQuoteError() {
        showError(R.string.use_quote_error)
    }

    fun showUseQuoteError() = showQuoteError()

    fun showErrorMessage(@StringRes resId: Int) = showError(resId)

    fun popController() {
        router.popController(this)
    }

    fun adjustResizeInput() {
        activity?.window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        )
    }

    abstract fun createView(inflater: LayoutInflater, container: ViewGroup): View

    /** Runs once, before the first view is created: injection, arguments, view models. */
    open fun initPayments() {}

    /** Runs each time the view has been created, first of the view hooks: looks up the views. */
    open fun bindViews(view: View) {}

    /** Runs each time the view has been created. */
    open fun onViewCreated(view: View) {}

    /** Runs each time the view has been created, after [onViewCreated]. */
    open fun onViewBound(view: View) {}

    /** Runs once, when the controller first comes to its activity, before its first view (injection). */
    open fun onFirstAttach() {}

    /** Runs when the device's back is pressed, before the router goes back. */
    open fun onBackNavigation() {}

    constructor() : super()

    constructor(args: Bundle) : super(args)

    init {
        // The controller is the lifecycle owner of its observers: created with its view, started
        // while attached, destroyed with the controller.
        addLifecycleListener(object : LifecycleListener() {
            override fun preCreateView(controller: Controller) {
                lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
            }

            // Runs the three view hooks in a fixed order on each new view, so onViewCreated and
            // onViewBound can use what bindViews looked up.
            override fun postCreateView(controller: Controller, view: View) {
                bindViews(view)
                onViewCreated(view)
                onViewBound(view)
            }

            // ON_START and ON_RESUME are sent together here, and ON_PAUSE and ON_STOP together at
            // detach, so observers are resumed exactly while the view is attached.
            override fun postAttach(controller: Controller, view: View) {
                lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
                lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
            }

            override fun preDetach(controller: Controller, view: View) {
                lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
                lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
            }

            override fun preDestroy(controller: Controller) {
                lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            }
        })
    }

    override fun getLifecycle(): Lifecycle = lifecycleRegistry

    override fun onAttach(view: View) {
        super.onAttach(view)
        // Analytics is rebuilt on every attach and the screen is tracked under getControllerName
        // each time, so a screen that is shown again after detaching is tracked again.
        analytics = AnalyticsImpl(activity as Context)
        analytics.trackScreen(activity as Activity, getControllerName(), null)
        // The merchant is also rebuilt on each attach, so sonicMerchant is uninitialized before
        // the first attach.
        initMerchant()
    }

    override fun handleBack(): Boolean {
        // The subclass hook runs first, and Conductor then pops or passes the back press on; the
        // hook has no way to cancel it.
        onBackNavigation()
        return super.handleBack()
    }

    private fun initMerchant() {
        sonicMerchant = SonicMerchant.Builder()
            .setName("Example Merchant Co")
            .setMerchantId(null)
            .setCategoryCodes(arrayOf("MCC 7523"))
            .setCountry("USA")
            .setDescription("")
            .build()
    }

    final override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup
    ): View {
        // The order matters: initServices creates the notification queue and payments client,
        // which the subclass's initPayments and onFirstAttach may use.
        if (!viewInitialized) {
            viewInitialized = true
            initServices()
            initPayments()
            onFirstAttach()
        }
        return createView(inflater, container)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing the queue drops pending snackbars; a disposed CompositeDisposable also disposes
        // anything added to it later.
        notificationQueue?.clear()
        disposables.dispose()
    }

    /**
     * allowNavi defaults to true only when there is a controller below this one on the backstack.
     */
    fun bindToolbar(
        toolbar: MaterialToolbar, allowNavi: Boolean = router.backstackSize > 1,
        showCloseInsteadBack: Boolean = false, label: String = "", isRootView: Boolean = false
    ) {
        this.toolbar = toolbar
        toolbar.title = label
        if (allowNavi) {
            // Reads the push change handler of the top controller, which needs a non-empty
            // backstack; a fade or simple swap push counts as a swap.
            val topChangeHandler = router.backstack.last().pushChangeHandler()
            // Only the first call decides; later calls reuse the stored value even when another
            // controller is now on top.
            if (isSwap == null) {
                isSwap = topChangeHandler is FadeChangeHandler || topChangeHandler is SimpleSwapChangeHandler
            }
            val contentDescription: String?
            val navIcon: Drawable?
            if (isRootView || isSwap == true || showCloseInsteadBack) {
                contentDescription =
                    resources?.getString(R.string.content_description_close_button)
                navIcon = ContextCompat.getDrawable(activity as Context, R.drawable.ic_close)
            } else {
                contentDescription =
                    resources?.getString(R.string.content_description_back_button)
                navIcon = ContextCompat.getDrawable(activity as Context, R.drawable.ic_arrow_back)
            }
            toolbar.navigationIcon = navIcon
            toolbar.navigationContentDescription = contentDescription
            toolbar.setNavigationOnClickListener { handleBackPress() }
        }
        // Runs whether or not navigation was set up, so the menu is emptied unless a subclass
        // overrides clearToolbarMenu.
        clearToolbarMenu(toolbar)
    }

    fun setupToolbar(
        toolbar: MaterialToolbar, overrideBack: Boolean = router.backstackSize > 1, showLogoText: Boolean = false
    ) = bindToolbar(toolbar, overrideBack, label = if (showLogoText) getString(R.string.app_name) else "")

    open fun initServices() {
        // Without an activity nothing is created, which leaves the queue null and the payments
        // client unset.
        activity?.let {
            notificationQueue = SnackbarBuilder(it)
            paymentsClient = PaymentDataRequestBuilder.createPaymentsClient(it)
        }
    }

    /**
     * Override this to create custom actions.
     * By default the toolbar menu is cleared.
     */
    open fun clearToolbarMenu(toolbar: MaterialToolbar) {
        toolbar.menu.clear()
    }

    open fun handleBackPress() {
        // Pops this controller when the router has a root; otherwise the press goes to the
        // activity.
        if (router.hasRootController()) {
            popController()
        } else {
            @Suppress("DEPRECATION")
            activity?.onBackPressed()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saved only once it has been decided, so restoring a controller that never bound a
        // toolbar leaves isSwap null and the next bindToolbar decides it.
        isSwap?.let {
            outState.putBoolean(STATE_IS_SWAP, it)
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        if (savedInstanceState.containsKey(STATE_IS_SWAP)) isSwap =
            savedInstanceState.getBoolean(STATE_IS_SWAP)
    }

    fun enqueueNotification(vararg configs: SnackbarMessage) {
        // Does nothing while detached; otherwise all messages are added to the queue and then
        // shown.
        if (activity != null) {
            notificationQueue?.add(*configs)?.show()
        }
    }

    fun showError(@StringRes resId: Int, vararg formatArgs: Any) {
        // Needs resources, so nothing is shown while detached; formatArgs fill the string's
        // placeholders.
        resources?.let { res ->
            res.getString(resId, *formatArgs)?.let { txt ->
                enqueueNotification(
                    SnackbarMessage.error(txt)
                )
            }
        }
    }

    fun showInfo(@StringRes resId: Int, vararg formatArgs: Any) {
        resources?.let { res ->
            res.getString(resId, *formatArgs)?.let { txt ->
                enqueueNotification(
                    SnackbarMessage.info(txt)
                )
            }
        }
    }

    fun dismissNotification(key: String?) {
        notificationQueue?.dismiss(key)
    }

    fun hideKeyboard() {
        val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view?.windowToken, 0)
    }

    /** The payment types to offer, as labels: see [sortPaymentTypes]. */
    fun filterPaymentTypes(paymentTypes: List<String>): List<String> = sortPaymentTypes(paymentTypes)

    /**
     * Maps payment types to display names (card types count as credit card, Google Pay only
     * when ready, unknown types dropped) and sorts Google Pay first, then PayPal.
     */
    fun sortPaymentTypes(paymentTypes: List<String>): List<String> {
        // Ranks the Google Pay label ahead of any other label, and the PayPal label ahead of the
        // remaining ones.
        val comparator = Comparator<String> { lhs, rhs ->
            when {
                lhs == getStringOrEmpty(R.string.google_pay) -> -1
                rhs == getStringOrEmpty(R.string.google_pay) -> 1
                lhs == getStringOrEmpty(R.string.paypal) -> -1
                rhs == getStringOrEmpty(R.string.paypal) -> 1
                else -> 1
            }
        }
        // First step: each lowercased PaymentOptionCreditCards name becomes credit_card, so
        // several card networks collapse into one entry after distinct.
        return paymentTypes.map {
            if (PaymentOption.PaymentOptionCreditCards.values().map {
                    it.name.lowercase(
                        Locale.ROOT
                    )
                }.contains(it)) {
                "credit_card"
            } else {
                it
            }
        }.mapNotNull {
            // Second step: maps lowercased method type names to labels. Example: [paypal,
            // credit_card, googlepay] gives the PayPal and credit card labels, PayPal first, while
            // googlePayReady is false; once it is true the result is Google Pay, PayPal, credit
            // card.
            when (it) {
                PaymentOption.PaymentMethodTypes.GOOGLEPAY.name.lowercase(Locale.ROOT) -> if (googlePayReady) getStringOrEmpty(
                    R.string.google_pay
                ) else null
                PaymentOption.PaymentMethodTypes.CREDIT_CARD.name.lowercase(Locale.ROOT) -> getStringOrEmpty(
                    R.string.credit_card
                )
                PaymentOption.PaymentMethodTypes.PAYPAL.name.lowercase(Locale.ROOT) -> getStringOrEmpty(
                    R.string.paypal
                )
                else -> null
            }
        }.distinct().sortedWith(comparator)
    }

    fun readyToPay(cardsToAllow: List<String>): Task<Boolean> {
        val builder = PaymentDataRequestBuilder()
        // The readiness check is limited to the given networks only when some are given; an empty
        // list leaves the builder's defaults.
        if (cardsToAllow.isNotEmpty()) {
            builder.setAllowedCardNetworks(cardsToAllow.distinct())
        }
        val isReadyToPayJson = builder.build(RequestType.ReadyToPay)
        val request = IsReadyToPayRequest.fromJson(isReadyToPayJson.toString())
        val task = paymentsClient.isReadyToPay(request)
        // The flag is updated only on success with a non-null result; an ApiException is logged
        // and leaves the previous value.
        task.addOnCompleteListener { completedTask ->
            try {
                val result = completedTask.getResult(ApiException::class.java)
                if (result != null) {
                    this@BasePaymentController.googlePayReady = result
                }
            } catch (e: ApiException) {
                Logger.error(e, "GooglePay: isReadyToPay failed")
            }
        }
        // Returned so callers can add their own listener to the same asynchronous task.
        return task
    }

    fun requestPayment(amount: Float, currency: String, country: String, cardsToAllow: List<String>) {
        try {
            val builder = PaymentDataRequestBuilder()
            if (cardsToAllow.isNotEmpty()) {
                builder.setAllowedCardNetworks(cardsToAllow.distinct())
            }
            // The amount is multiplied by 100 and rounded; for example, 4.5 is sent as "450".
            builder.setTotalPrice((amount * 100).roundToInt().toString())
            builder.setCountryCode(country)
            builder.setCurrencyCode(currency)
            // A null request ends the call with no error shown.
            val paymentDataRequestJson = builder.build(RequestType.PaymentData) ?: return
            val request = PaymentDataRequest.fromJson(paymentDataRequestJson.toString())
            activity?.let {
                // Registers this controller for results with that code before the Google Pay sheet
                // opens, so the outcome reaches this controller's onActivityResult; nothing
                // happens without an activity.
                registerForActivityResult(LOAD_PAYMENT_DATA_REQUEST_CODE)
                AutoResolveHelper.resolveTask(
                    paymentsClient.loadPaymentData(request),
                    it,
                    LOAD_PAYMENT_DATA_REQUEST_CODE
                )
            }
        } catch (e: JSONException) {
            // Malformed request JSON is shown as the payment-failed error instead of being thrown.
            showError(ConfirmPaymentController.PaymentErrorType.PAYMENT_FAILED.errorString)
        }
    }

    companion object {
        private const val STATE_IS_SWAP = "is_swap"
        /**
         * Public so subclasses can match this code when the payment result arrives.
         */
        const val LOAD_PAYMENT_DATA_REQUEST_CODE = 111
    }
}
