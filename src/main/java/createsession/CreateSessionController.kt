/*
 * Hosts the create-session steps as scenes inside one Conductor controller, and hands its views
 * and state to the app.telretix helpers through the ParkingScreen methods. The @Inject fields are
 * filled in initPayments. Each new view binds the scene container and re-observes three streams.
 * Every state change runs render, which chooses one step helper. A confirm event builds the
 * checkout from the state's zone and quote. A payment success, while the shared view model's
 * current screen is this one, resets that view model and goes to the main screen.
 */
package createsession

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.transition.Scene
import analytics.Analytics
import app.checkout.ConfirmPaymentSharedViewModel
import app.checkout.ConfirmPaymentSharedViewModel.PaymentStatus
import app.checkout.ConfirmPaymentSharedViewModel.Screen
import app.payment.ui.BasePaymentController
import app.telretix.ZoneFormBinder
import app.telretix.ZoneSceneController
import app.telretix.applyZoneState
import app.telretix.enter
import app.telretix.showMultiZoneState
import app.telretix.showQuotesReceivedState
import checkout.PurchaseWalletSharedViewModel
import com.bluelinelabs.conductor.RouterTransaction
import com.google.android.gms.tasks.Task
import com.passportparking.mobile.parkomaha.R
import di.Injector
import io.parking.core.data.reObserve
import io.parking.core.data.zone.Zone
import io.parking.core.ui.widgets.picker.zone.ZonePicker
import navigation.MainNavigationEventHandler
import vehicles.displayPlate
import webview.withChangeHandlers
import zone.ZoneDetailFragment
import javax.inject.Inject

/**
 * The create-session screen: a zone (typed, picked near the device, or passed in from the zone
 * sheet), then a vehicle and a duration, whose quote the Park button takes to checkout.
 */
class CreateSessionController(args: Bundle) : BasePaymentController(args), ParkingScreen {
    /**
     * The no-argument form gives an empty Bundle, so arguments() never returns null.
     */
    constructor() : this(Bundle())

    /**
     * Set only by Injector.inject in initPayments, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var viewModel: CreateSessionViewModel

    @Inject
    lateinit var confirmPaymentSharedViewModel: ConfirmPaymentSharedViewModel

    @Inject
    lateinit var mainNavigationEventHandler: MainNavigationEventHandler

    /**
     * One tracker per controller instance, so it lasts across view recreation but not beyond this
     * controller.
     */
    private val tracker = SessionTracker()
    private var screenBinding: ParkingScreen.ScreenBinding? = null
    private var dialogShowing = false
    private var zoneInput: TextView? = null
    private var zoneTitle: TextView? = null
    private var errorView: TextView? = null
    private var zonePicker: ZonePicker? = null
    /**
     * This private flag is only ever set to true, so the enter-zone scene is bound on the first
     * render that reaches that branch and never again for this instance.
     */
    private var zoneSceneBound = false
    /**
     * Non-null means the duration step's scene is on screen: onSceneEntered sets it and each new
     * view clears it, and render checks it before entering the step and before showing quotes.
     */
    private var durationScene: Scene? = null
    override val featureFlags = FeatureFlags()

    override fun getControllerName(): String = "create_session"

    override fun initPayments() {
        super.initPayments()
        Injector.inject(this)
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View =
        inflater.inflate(R.layout.view_create_session, container, false)

    /**
     * Kept as fields so that each onViewCreated passes the same observer instances to reObserve.
     */
    private val stateObserver = Observer<CreateSessionViewModel.CreateSessionState> { render(it) }
    /**
     * The emitted zone id is not used: showCheckout reads zone and quote from the current state.
     */
    private val confirmObserver = Observer<Long> { showCheckout() }

    /** Paid at checkout: the main screen, whose active-session page shows the new session. */
    private val paymentObserver = Observer<PaymentStatus?> { status ->
        if (status == PaymentStatus.SUCCESS && confirmPaymentSharedViewModel.currentScreen() == Screen.CREATE_SESSION_SCREEN) {
            confirmPaymentSharedViewModel.reset()
            // With no activity attached nothing opens, but the status has already been reset.
            activity?.let { mainNavigationEventHandler.goToMain(it) }
        }
    }

    /** Each new view (back from checkout or zone information) shows the state's step again, with its choices. */
    override fun onViewCreated(view: View) {
        // binding() depends on this assignment, so the helpers must not call it before the first
        // view exists.
        screenBinding = ParkingScreen.ScreenBinding(view.findViewById(R.id.sceneRoot))
        // The new view has no scene yet. When the user comes back from checkout with zone and rate
        // still set, render therefore sees null and runs enter(state) again.
        durationScene = null
        viewModel.stateLiveData().reObserve(this, stateObserver)
        viewModel.confirmEvents.reObserve(this, confirmObserver)
        confirmPaymentSharedViewModel.paymentStatus().reObserve(this, paymentObserver)
    }

    /**
     * The first matching branch wins. A closed zone takes the first branch even when several zones
     * are listed. With zone, rate and a duration scene already present, the third branch matches
     * and does nothing, so the zone-entry branches are skipped. Errors and quotes are applied
     * after the when in every case.
     */
    private fun render(state: CreateSessionViewModel.CreateSessionState) {
        when {
            state.closedReason() != null && state.zone() != null -> applyZoneState(this, state)
            state.zones().size > 1 -> showMultiZoneState(this, state)
            state.zone() != null && state.rate() != null -> if (durationScene == null) enter(state)
            !zoneSceneBound -> {
                zoneSceneBound = true
                ZoneSceneController.bindEnterZoneState(this, state)
            }
            state.showEnterZone() && state.zone() == null -> ZoneFormBinder.bindZoneState(this, state)
        }
        // A null error leaves the old text in place; the text watcher and resetZoneScene are what
        // clear it.
        state.error?.let { errorView?.text = getString(it) }
        // Quotes are shown only after onSceneEntered has recorded the duration scene.
        if (state.quote() != null && durationScene != null) showQuotesReceivedState(this, state)
    }

    private fun showCheckout() {
        // Returns silently when the state has no zone or no quote yet, so an early confirm opens
        // nothing.
        val state = viewModel.stateLiveData().value ?: return
        val zone = state.zone() ?: return
        val quote = state.quote() ?: return
        mainNavigationEventHandler.showConfirmPayment(
            router, quote.id, zoneId = zone.id, zoneName = zone.name, zoneNumber = zone.number,
            spaceNumber = state.vehicle()?.displayPlate().orEmpty(),
            isCommercialZoneSelected = zone.settings.isCommercial
        )
    }

    /**
     * Throws NullPointerException before the first onViewCreated.
     */
    override fun binding(): ParkingScreen.ScreenBinding = screenBinding!!
    override fun viewModel(): CreateSessionViewModel = viewModel
    override fun sharedViewModel(): ConfirmPaymentSharedViewModel = confirmPaymentSharedViewModel
    override fun activity(): Activity? = activity
    override fun hostActivity(): FragmentActivity? = activity as FragmentActivity?
    override fun contextOrNull(): Context? = activity
    override fun resources(): Resources? = resources
    override fun arguments(): Bundle = args
    override fun analytics(): Analytics = analytics
    override fun sessionTracker(): SessionTracker = tracker

    override fun isDialogShowing(): Boolean = dialogShowing
    override fun setDialogShowing(showing: Boolean) { dialogShowing = showing }
    override fun zoneNumberView(): TextView? = zoneInput
    override fun rootView(): View? = view

    /** The quote being paid stands for the session until checkout starts it. */
    override fun parkingSessionId(): Long? = viewModel.stateLiveData().value?.quote()?.id
    /**
     * Calls the base class's vararg showError with no format arguments.
     */
    override fun showError(message: Int) = showError(message, *emptyArray<Any>())
    override fun toPaymentTypes(types: List<String>): List<String> = filterPaymentTypes(types)
    /** A wallet-only quote is paid from a new wallet: it is funded first, for this zone and vehicle, then the checkout follows. */
    override fun onPaymentOptionSelected(option: String, walletOnly: Boolean) {
        val state = viewModel.stateLiveData().value
        val quote = state?.quote()
        // A quote that is not wallet-only, or a missing quote, goes straight to showCheckout,
        // which returns silently when there is still no quote.
        if (!walletOnly || quote == null) return showCheckout()
        // The view model is scoped to the host activity, so zone and vehicle outlive this view and
        // are shared with other screens in the same activity. hostActivity()!! throws when the
        // controller is detached.
        ViewModelProvider(hostActivity()!!)[PurchaseWalletSharedViewModel::class.java].run { zone = state.zone(); vehicle = state.vehicle() }
        mainNavigationEventHandler.openFundWallet(router, quote.id)
    }
    override fun isReadyToPay(cardTypes: List<String>): Task<*> = readyToPay(cardTypes)

    override fun showZoneInfo(zone: Zone) {
        // Pushed on top of this controller, so going back brings it to the front again, and a new
        // view runs onViewCreated again.
        router.pushController(
            RouterTransaction.with(ZoneDetailFragment.newInstance(zone.id, getString(R.string.location_type_zone))).withChangeHandlers()
        )
    }

    /**
     * The helpers hand views over through these four binders, and each reference is kept until the
     * next call replaces it.
     */
    override fun bindZoneInput(view: TextView?) { zoneInput = view }
    override fun bindZoneTitle(view: TextView?) { zoneTitle = view }
    override fun bindErrorView(view: TextView?) { errorView = view }
    override fun bindZonePicker(picker: ZonePicker?) { zonePicker = picker }
    override fun locationState(): ParkingScreen.LocationState {
        // Both flags carry the same value, and both are false when no activity is attached.
        val enabled = activity?.let { app.location.LocationServicesState.isEnabled(it) } ?: false
        return ParkingScreen.LocationState(enabled, enabled)
    }
    override fun zoneHintView(): TextView? = zoneTitle
    override fun zoneInputView(): TextView? = zoneInput
    private val zoneTextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        // Any edit of the zone text clears the error shown.
        override fun afterTextChanged(s: Editable?) { errorView?.text = "" }
    }
    override fun zoneTextWatcher(): TextWatcher = zoneTextWatcher
    /**
     * A new listener is built on every call, and each selection goes to viewModel.selectZone.
     */
    override fun zonePickerListener(): ZonePicker.Listener = object : ZonePicker.Listener {
        override fun onZoneSelected(zone: Zone) = viewModel.selectZone(zone)
    }
    override fun setZoneLoading(loading: Boolean) {}
    /**
     * This scene is the value render tests for the duration step.
     */
    override fun onSceneEntered(state: CreateSessionViewModel.CreateSessionState, scene: Scene) { durationScene = scene }
    override fun resetZoneScene() { errorView?.text = "" }
}
