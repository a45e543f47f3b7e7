/*
 * Runs the screen that extends an active parking session: the user picks extra time, sees the
 * price and end time, and confirms to get a quote and open the confirm-payment screen.
 * initPayments injects dependencies and starts loading the session; onAttach binds views and waits
 * for that session before loading the rate and observing duration and price. The rate feeds either
 * a V2 RatePicker view with a ShortcutPicker or a V3 fragment, chosen by the flag newInstance puts
 * in the arguments. After confirm, payment status from the shared view model either pops the
 * screen or reloads rates when the quote expired.
 */
package addtime

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.core.view.children
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import app.payment.ui.BasePaymentController
import app.checkout.ConfirmPaymentSharedViewModel
import app.checkout.ConfirmPaymentSharedViewModel.PaymentStatus
import app.checkout.ConfirmPaymentSharedViewModel.Screen
import com.bluelinelabs.conductor.Controller
import com.passportparking.mobile.parkomaha.R
import details.ParkingZoneDetails
import di.Injector
import extensions.clicks
import extensions.plusAssign
import format.CurrencyFormatter
import helpers.PickerHelper
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.quote.Quote
import io.parking.core.data.quote.QuoteService
import io.parking.core.data.quote.isWalletOnly
import io.parking.core.data.rate.Rate
import io.parking.core.data.reObserve
import io.parking.core.ui.widgets.AlphaButton
import io.parking.core.ui.widgets.LoadingButton
import io.parking.core.ui.widgets.picker.shortcut.ShortcutPicker
import javax.inject.Inject
import navigation.MainNavigationEventHandler
import org.threeten.bp.Duration
import picker.SelectionPicker
import ratepicker.IncrementAndFee
import ratepicker.LogLevel
import ratepicker.RateOption
import ratepicker.RatePicker
import ratepicker.RateState
import rates.RateMapper
import rates.RatePickerV3Fragment
import notification.SnackbarMessage

class AddTimeController(
    args: Bundle
) : BasePaymentController(args) {

    /**
     * Returned by getControllerName as this screen's name.
     */
    private var screenName = "add_time"

    override fun getControllerName(): String {
            return screenName
        }

    @Inject
    lateinit var mainNavigationEventHandler: MainNavigationEventHandler

    @Inject
    lateinit var viewModel: AddTimeViewModel

    @Inject
    lateinit var pickerHelper: PickerHelper

    @Inject
    lateinit var confirmPaymentSharedViewModel: ConfirmPaymentSharedViewModel

    @Inject
    lateinit var sharedPreferences: SharedPreferences

    lateinit var buttonConfirm: Button

    lateinit var buttonCancel: Button

    /**
     * Observers are fields so every reObserve call passes the same instance; each one captures the
     * constructor arguments or forwards to a handler below.
     */
    private val paymentStatusObserver = Observer<PaymentStatus> { paymentStatus ->
        onPaymentResult(args, paymentStatus)
    }

    private val durationObserver = Observer<Long> { duration ->
        updateDurationText(args, duration)
    }

    private val priceObserver = Observer<Float> { price ->
        updatePriceText(price)
    }

    private val rateObserver = Observer<Resource<Rate>> { resource ->
        onRateResource(resource)
    }

    private val zoneDetailsObserver = Observer<Resource<ParkingZoneDetails>> { resource ->
        onZoneDetailsResource(resource)
    }

    /** The quote of the last confirm tap: a new tap stops observing the one before. */
    private var quoteLiveData: LiveData<Resource<Quote>>? = null

    lateinit var addTimeProgressBar: ProgressBar

    private var ratePicker: FrameLayout? = null

    lateinit var titlebar: LinearLayout

    lateinit var buttonsContainer: LinearLayout

    /**
     * Stopping the host activity closes this screen, so it is not left showing when the app comes
     * back.
     */
    override fun onActivityStopped(activity: Activity) {
        super.onActivityStopped(activity)
        popController()
    }

    /**
     * Injection must come before loadSession because viewModel is lateinit and would throw if read
     * while still unset.
     */
    override fun initPayments() {
        super.initPayments()
        Injector.inject(this)
        viewModel.loadSession(args.getLong("sessionId"))
    }

    /**
     * Implemented by the target controller to learn that this screen closed itself: extensions
     * disabled, a 4xx rate error, or a closed rate. Cancel and payment success only pop, without
     * calling it.
     */
    interface CloseListener {
        fun onClose()
    }

    /**
     * The same argument flag is read again in onAttach, setupListeners, updateDurationText and
     * bindRate, so layout and behaviour always match.
     */
    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        val layout = if (args.getBoolean("BUNDLE_IS_APP_USING_V3_RATEPICKER")) {
            R.layout.view_add_time_v3
        } else {
            R.layout.view_add_time
        }
        return inflater.inflate(layout, container, false)
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
        disableFrameClick(view)
        // Looked up with safe calls because these views may be absent from either layout; when
        // present they are hidden on this screen.
        view.findViewById<TextView>(R.id.durationFeesText)?.visibility = View.GONE
        view.findViewById<LoadingButton>(R.id.parkButton)?.visibility = View.GONE
        buttonConfirm = view.findViewById(R.id.buttonConfirm)
        buttonCancel = view.findViewById(R.id.buttonCancel)
        addTimeProgressBar = view.findViewById(R.id.addTimeProgressBar)
        ratePicker = view.findViewById(R.id.ratePicker)
        titlebar = view.findViewById(R.id.titlebar)
        buttonsContainer = view.findViewById(R.id.buttonsContainer)

        // The V2 picker is added in code as the first child of the ratePicker frame;
        // setupListeners and bindRate find it through children.firstOrNull, so it has to stay the
        // first child.
        if (!args.getBoolean("BUNDLE_IS_APP_USING_V3_RATEPICKER")) {
            val ratePickerV2 = RatePicker(view.context).apply {
                setLogLevel(LogLevel.VERBOSE)
            }
            ratePicker?.addView(ratePickerV2)
        }

        viewModel.zoneDetails().reObserve(this, zoneDetailsObserver)
        // If the session has extensions disabled, the screen closes. Otherwise this observer
        // removes itself so the rate loads once, and then duration, price and a new session
        // observer are started.
        viewModel.session().observe(this, Observer {
            if (it != null && !it.zone.settings.extensionsEnabled) {
                (targetController as? AddTimeController.CloseListener)?.onClose()
                popController()
                return@Observer
            }

            if (it != null) {
                viewModel.session().removeObservers(this)
                if (args.getBoolean("BUNDLE_IS_APP_USING_V3_RATEPICKER")) {
                    viewModel.loadRateV3(args.getLong("sessionId")).reObserve(this, rateObserver)
                } else {
                    viewModel.loadRate(args.getLong("sessionId")).reObserve(this, rateObserver)
                }
                viewModel.durationMinutes().reObserve(this, durationObserver)
                viewModel.price().reObserve(this, priceObserver)

                // setupListeners runs for each session value this replacement observer receives,
                // not only the first.
                viewModel.session().reObserve(this, Observer {
                    // Setup click listeners as soon as we have session info
                    setupListeners(view)
                })
            }
        })
    }

    /**
     * Wires picker callbacks for V2 and the cancel and confirm buttons; the subscriptions are
     * added to disposables.
     */
    private fun setupListeners(view: View) {
        if (!args.getBoolean("BUNDLE_IS_APP_USING_V3_RATEPICKER")) {
            val ratePickerV2 =
                ratePicker?.children?.firstOrNull() as? RatePicker
            ratePickerV2?.setListener(object : RatePicker.Listener {
                override fun onShortcut(shortcut: RateOption.Shortcut) {
                    println("We hit a shortcut: $shortcut")
                }

                // Minutes and fee from the picker go into the view model, which the duration and
                // price observers then display.
                override fun onIncrementChanged(increment: IncrementAndFee) {
                    viewModel.setDurationMinutes(increment.minutes)
                    viewModel.setParkingFee(increment.fee)
                    analytics.logEvent("extend_session_picker_change")
                }

                override fun onMinReached(increment: IncrementAndFee) {
                    println("We hit our min: $increment")
                }

                override fun onMaxReached(increment: IncrementAndFee) {
                    // resources is null once detached, so orEmpty then gives an empty snackbar
                    // text.
                    enqueueNotification(
                        SnackbarMessage.fromText(
                            resources?.getString(R.string.max_duration_reached).orEmpty()
                        )
                    )
                }

                override fun onReset() {
                }
            })
        }

        disposables += buttonCancel.clicks().subscribe {
            popController()
        }

        disposables += buttonConfirm.clicks().subscribe {
            analytics.logEvent("extend_session_pay")

            // The !! below holds because quoteLiveData was assigned on the line before.
            quoteLiveData?.removeObservers(this)
            quoteLiveData = viewModel.quote()
            quoteLiveData!!.observe(this, Observer {
                // LOADING swaps the confirm button for the progress bar; SUCCESS and ERROR swap it
                // back, and SUCCESS does so even when data is null.
                when (it?.status) {
                    Status.SUCCESS -> {
                        it?.data?.let { quote ->
                            analytics.logEvent("extend_session_confirm")

                            // The screen has to be set before payment status is observed:
                            // onPaymentResult drops any status that arrives while the current
                            // screen is not ADD_TIME_SCREEN.
                            confirmPaymentSharedViewModel.setCurrentScreen(Screen.ADD_TIME_SCREEN)

                            confirmPaymentSharedViewModel.paymentStatus()
                                .reObserve(this, paymentStatusObserver)
                            // Missing session fields fall back to 0 or an empty string;
                            // spaceNumber uses the vehicle's plate when the session has no space,
                            // and an empty string when it has neither.
                            mainNavigationEventHandler.showConfirmPayment(
                                router = router,
                                quoteId = quote.id,
                                durationFees = viewModel.durationFees().value,
                                zoneId = viewModel.session().value?.zone?.id ?: 0L,
                                zoneName = viewModel.session().value?.zone?.name ?: "",
                                zoneNumber = viewModel.session().value?.zone?.number
                                    ?: "",
                                spaceNumber = viewModel.session().value?.space?.number
                                    ?: viewModel.session().value?.vehicle?.licensePlateNumber
                                    ?: "",
                                paymentMethodName = viewModel.paymentMethodName(activity as Context),
                                walletOnly = quote.isWalletOnly(),
                                sessionId = viewModel.session().value?.id
                            )
                        }

                        addTimeProgressBar.visibility = View.INVISIBLE
                        buttonConfirm.visibility = View.VISIBLE
                    }

                    Status.LOADING -> {
                        buttonConfirm.visibility = View.INVISIBLE
                        addTimeProgressBar.visibility = View.VISIBLE
                    }

                    Status.ERROR -> {
                        addTimeProgressBar.visibility = View.INVISIBLE
                        buttonConfirm.visibility = View.VISIBLE

                        analytics.logEvent("extend_session_pay_error")

                        // The error message is used as an error-type key, which showQuoteError
                        // maps to a user-facing string.
                        it?.message?.let {
                            showQuoteError(it)
                        }
                    }

                    else -> {
                    }
                }
            })
        }
    }

    /**
     * Fades the loading overlay to the given alpha over 250 ms.
     */
    private fun animateOverlayAlpha(targetAlpha: Float) {
        view?.findViewById<View>(R.id.loadingOverlay)
            ?.animate()
            ?.alpha(targetAlpha)
            ?.setInterpolator(AccelerateDecelerateInterpolator())
            ?.setDuration(250)
            ?.start()
    }

    /**
     * Null statuses and statuses meant for another screen are ignored. SUCCESS closes this screen;
     * QUOTE_EXPIRED stores the staged quote, shows the loading state and reloads the rate. reset
     * is called after every status that passes both checks.
     */
    private fun onPaymentResult(args: Bundle, paymentStatus: PaymentStatus?) {
        if (paymentStatus == null) {
            return
        }

        if (confirmPaymentSharedViewModel.currentScreen() != Screen.ADD_TIME_SCREEN) {
            return
        }

        when (paymentStatus) {
            PaymentStatus.SUCCESS -> {
                popController()
            }

            PaymentStatus.QUOTE_EXPIRED -> {
                viewModel.updateStagedQuote(
                    confirmPaymentSharedViewModel.stagedQuote()
                )
                setSectionVisibility(true, View.INVISIBLE, View.GONE)
                viewModel.loadRateV3(args.getLong("sessionId")).reObserve(this, rateObserver)
            }

            else -> {
            }
        }
        confirmPaymentSharedViewModel.reset()
    }


    /**
     * Sets the "for" text to a formatted duration below one day. At 1440 minutes or more it shows
     * the park_until string with an empty argument, trimmed: 90 minutes is formatted, 1440 is not.
     */
    private fun updateDurationText(args: Bundle, duration: Long?) {
        duration?.let { minutes ->
            val durationTextFor = view?.findViewById<TextView>(R.id.durationTextFor)
            durationTextFor?.text =
                if (minutes >= Duration.ofDays(1).toMinutes()) {
                    activity?.getString(R.string.park_until, "")?.let {
                        it.trim()
                    }
                } else {
                    CurrencyFormatter.formatDuration(
                        minutes, activity as Context, false
                    )
                }

            val durationTextUntil = view?.findViewById<TextView>(R.id.durationTextUntil)
            // The end time is worked out from the rate's createdAt and timezone plus the selected
            // minutes; before the rate loads the text is set to null.
            durationTextUntil?.text = viewModel.rate().value?.data?.let { rate ->
                CurrencyFormatter.formatEndTime(
                    activity as Context,
                    minutes,
                    rate.createdAt,
                    rate.timezone
                )
            }
            // Only the V2 layout keeps its ShortcutPicker in step with the chosen duration.
            if (!args.getBoolean("BUNDLE_IS_APP_USING_V3_RATEPICKER")) {
                val shortcutPicker = view?.findViewById<ShortcutPicker>(R.id.shortcutPicker)
                shortcutPicker?.setDuration(minutes)
            }
        }
    }

    /**
     * The label stays null, and so the button text is cleared, until both a price and the rate's
     * currency exist.
     */
    private fun updatePriceText(price: Float?) {
        buttonConfirm.text = price?.let {
            viewModel.rate().value?.data?.currency?.let { currency ->
                resources?.getString(
                    R.string.extend_for, CurrencyFormatter.formatCurrency(
                        it,
                        currency,
                        activity as Context
                    )
                )
            }
        }
    }

    /**
     * Maps a quote error type to its matching message. A type with no match shows nothing.
     */
    private fun showQuoteError(errorType: String) {
        when (errorType) {
            QuoteService.QuoteErrorType.INVALID_SESSION.errorType -> showError(QuoteService.QuoteErrorType.INVALID_SESSION.errorString)
            QuoteService.QuoteErrorType.INVALID_VEHICLE.errorType -> showError(QuoteService.QuoteErrorType.INVALID_VEHICLE.errorString)
            QuoteService.QuoteErrorType.BAD_REQUEST.errorType -> showError(QuoteService.QuoteErrorType.BAD_REQUEST.errorString)
            QuoteService.QuoteErrorType.ZONE_CLOSED.errorType -> showError(QuoteService.QuoteErrorType.ZONE_CLOSED.errorString)
            QuoteService.QuoteErrorType.SESSION_NOT_FOUND.errorType -> showError(QuoteService.QuoteErrorType.SESSION_NOT_FOUND.errorString)
            QuoteService.QuoteErrorType.ZONE_NOT_VEHICLE_BASED.errorType -> showError(
                QuoteService.QuoteErrorType.ZONE_NOT_VEHICLE_BASED.errorString
            )
            QuoteService.QuoteErrorType.VALIDATION_NOT_ENABLED.errorType -> showError(
                QuoteService.QuoteErrorType.VALIDATION_NOT_ENABLED.errorString
            )
            QuoteService.QuoteErrorType.VALIDATION_CODE_REUSE.errorType -> showError(
                QuoteService.QuoteErrorType.VALIDATION_CODE_REUSE.errorString
            )
            QuoteService.QuoteErrorType.NOT_FOUND.errorType -> showError(QuoteService.QuoteErrorType.NOT_FOUND.errorString)
            QuoteService.QuoteErrorType.INVALID_VALIDATION_CODE.errorType -> showError(
                QuoteService.QuoteErrorType.INVALID_VALIDATION_CODE.errorString
            )
            QuoteService.QuoteErrorType.USER_VALIDATION_CODE_REUSE.errorType -> showError(
                QuoteService.QuoteErrorType.USER_VALIDATION_CODE_REUSE.errorString
            )
            QuoteService.QuoteErrorType.ARGUMENT_MISSING.errorType -> showError(
                QuoteService.QuoteErrorType.ARGUMENT_MISSING.errorString
            )
            QuoteService.QuoteErrorType.REQUEST_TIMED_OUT.errorType -> showError(
                QuoteService.QuoteErrorType.REQUEST_TIMED_OUT.errorString
            )
        }
    }

    /**
     * A successful rate with data is stored and bound. A 4xx error closes the screen. Any other
     * error, including one with a null code, which fails the range check, shows the refresh
     * container.
     */
    private fun onRateResource(rateResource: Resource<Rate>) {
        when (rateResource.status) {
            Status.SUCCESS -> {
                val data = rateResource.data
                if (data != null) {
                    viewModel.setRate(rateResource)

                    bindRate(data)
                }
            }

            Status.ERROR -> {
                if (rateResource.error?.code in 400..499) { // 4XX Status
                    (targetController as? AddTimeController.CloseListener)?.onClose()
                    popController()
                } else {
                    setSectionVisibility(false, View.INVISIBLE, View.VISIBLE)
                    setupRefreshButton()
                }
            }

            else -> {
            }
        }
    }

    /**
     * Only a successful load updates payment details; loading and error states are ignored.
     */
    private fun onZoneDetailsResource(resource: Resource<ParkingZoneDetails>) {
        when (resource.status) {
            Status.SUCCESS -> viewModel.setPaymentDetails(resource.data?.paymentDetails())
            else -> {
            }
        }
    }

    /**
     * View.setOnClickListener makes the view clickable even with a null listener, so taps on the
     * main frame are consumed and do not pass through to views beneath.
     */
    private fun disableFrameClick(view: View) {
        view.findViewById<FrameLayout>(R.id.frameMain).setOnClickListener(null)
    }

    /**
     * A closed rate closes the screen. With the V3 flag the work is handed to showRatePickerV3.
     * Otherwise shortcuts and the V2 picker are filled, and the choice between them depends on
     * isShortcutsOnly.
     */
    private fun bindRate(rate: Rate) {
        if (!rate.isOpen) {
            (targetController as? AddTimeController.CloseListener)?.onClose()
            popController()
            return
        }

        if (args.getBoolean("BUNDLE_IS_APP_USING_V3_RATEPICKER")) {
            showRatePickerV3(rate)
            return
        }

        val shortcutPicker = view?.findViewById<ShortcutPicker>(R.id.shortcutPicker)

        shortcutPicker?.setItems(
            rate.shortcuts,
            viewModel.session().value?.zone?.settings?.isCommercial ?: false
        )
        shortcutPicker?.setListener(object : SelectionPicker.Listener<Rate.Shortcut> {
            override fun onItemSelected(item: Rate.Shortcut) {
                analytics.logEvent(
                    "extend_session_shortcut_pill",
                    bundleOf(
                        "shortcut_description" to item.description,
                        "shortcut_label" to item.label,
                        "shortcut_name" to item.name,
                        "shortcut_duration" to item.duration
                    )
                )

                viewModel.selectShortcut(item)

                // When the picker is also shown, a tapped shortcut is mirrored into it so both
                // pickers agree.
                if (!rate.isShortcutsOnly) {
                    val ratePicker =
                        view?.findViewById<FrameLayout>(R.id.ratePicker)?.children?.firstOrNull() as? RatePicker
                    ratePicker?.selectShortcut(RateMapper.toPickerShortcut(item))
                }
            }

            override fun onSelectionCleared() {
            }
        })

        // Shortcuts-only rates hide the picker and preselect the first shortcut, so rate.shortcuts
        // must be non-null and non-empty here.
        if (rate.isShortcutsOnly) {
            ratePicker?.visibility = View.GONE
            shortcutPicker?.selectItem(0)
            viewModel.selectShortcut(rate.shortcuts!![0])
            setSectionVisibility(false, View.VISIBLE, View.GONE)
        } else {
            // If mapping the rate or setting the picker state throws, the user sees a rates error
            // and the screen closes.
            try {
                val ratePicker =
                    ratePicker?.children?.firstOrNull() as? RatePicker
                ratePicker?.setRateState(
                    RateState(
                        RateMapper.toPickerRates(
                            rate
                        ),
                        null
                    )
                )
                this.ratePicker?.visibility = View.VISIBLE
                this.ratePicker?.alpha = 1f
                setSectionVisibility(false, View.VISIBLE, View.GONE)
                // The quote is refreshed only after the picker has its new state and the details
                // are visible.
                viewModel.refreshQuote()
            } catch (e: Exception) {
                showError(R.string.error_rates)
                popController()
            }
        }
    }

    /**
     * rate.increments must be non-null. Shortcuts are passed only when the list is an ArrayList,
     * and null otherwise.
     */
    private fun showRatePickerV3(rate: Rate) {
        // New Rate Picker
        val increments = rate.increments!!.rates.map {
            it.increment
        }.toLongArray()
        val ratePickerFragment = RatePickerV3Fragment.newInstance(
            timeIncrements = increments,
            shortcuts = rate.shortcuts as? ArrayList<Rate.Shortcut>,
            isCommercial = viewModel.session().value?.zone?.settings?.isCommercial ?: false
        )

        val currentActivity = activity
        // The fragment is attached only when the host is an AppCompatActivity and the duration
        // container exists; replace with a fixed tag swaps out any fragment already in that
        // container.
        if (currentActivity is AppCompatActivity) {
            currentActivity.supportFragmentManager?.let { fragmentManager ->
                view?.findViewById<ViewGroup>(R.id.durationSelectionContainer)?.let { container ->
                    fragmentManager.beginTransaction().apply {
                        replace(container.id, ratePickerFragment, "RATE_PICKER_V3_FRAGMENT")
                    }.commit()
                }
            }
        }

        setSectionVisibility(false, View.VISIBLE, View.GONE)
        // Each selected increment is matched back to its rate entry to get the fee. An increment
        // of 60 sets 60 duration minutes and that entry's parking fee; a value with no match is
        // ignored.
        ratePickerFragment.selectedIncrement().observe(this, Observer { increment ->
            if (increment == null) return@Observer
            val selection = rate.increments!!.rates.firstOrNull { it.increment == increment }
            selection?.let {
                viewModel.setDurationMinutes(it.increment)
                viewModel.setParkingFee(it.fees.parkingFee)
            }
        })
    }

    /**
     * Shown on non-4xx rate errors; a tap reloads the rate through onRefreshClick.
     */
    private fun setupRefreshButton() {
        view?.findViewById<AlphaButton>(R.id.durationEntryRefreshButton)
            ?.setOnClickListener { onRefreshClick(it) }
    }

    private fun onRefreshClick(view: View) {
        // Goes back to the loading state, with details hidden and refresh gone, before the new
        // rate load reports back to rateObserver.
        setSectionVisibility(true, View.INVISIBLE, View.GONE)
        viewModel.loadRateV3(args.getLong("sessionId")).reObserve(this, rateObserver)
    }

    /**
     * Callers use three states: loading (true, INVISIBLE, GONE), loaded (false, VISIBLE, GONE) and
     * failed (false, INVISIBLE, VISIBLE). The detail visibility applies to the title bar, the
     * buttons and the detail container together.
     */
    private fun setSectionVisibility(isLoading: Boolean, detailVisibility: Int, refreshVisibility: Int) {
        if (isLoading) {
            animateOverlayAlpha(100f)
        } else {
            animateOverlayAlpha(0f)
        }

        titlebar.visibility = detailVisibility
        buttonsContainer.visibility = detailVisibility
        view?.findViewById<ConstraintLayout>(R.id.durationEntryDetailContainer)?.visibility =
            detailVisibility
        view?.findViewById<ConstraintLayout>(R.id.durationEntryRefreshContainer)?.visibility =
            refreshVisibility
    }

    companion object {
        /**
         * Puts the session id and picker-version flag in the arguments and sets the target, which
         * receives onClose if it implements CloseListener.
         */
        fun <T : Controller> newInstance(sessionId: Long, target: T, isV3: Boolean): AddTimeController {
            val bundle = Bundle()
            bundle.putLong("sessionId", sessionId)
            bundle.putBoolean("BUNDLE_IS_APP_USING_V3_RATEPICKER", isV3)
            val controller = AddTimeController(bundle)
            controller.targetController = target
            return controller
        }
    }
}
