/*
 * Wires most buttons to LorvoTorViewModel calls and handles most results in render, which reads
 * them from the view model's single state; saving and deleting instead observe their own LiveData.
 * The flags receiptWanted and emailSubmitted tie the user and e-mail results to the taps that
 * started them. shownQuoteId keeps one quote from opening confirm payment twice. A child Conductor
 * router with a blank PageTarget root carries the screens pushed over the page. The shown session
 * is looked up again on start, on each pop back to that root, and after a stop.
 */
package lc

import addtime.AddTimeController
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import app.payment.ui.ToolbarFragment
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.ControllerChangeHandler
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.passportparking.mobile.parkomaha.R
import io.parking.core.data.Status
import io.parking.core.data.quote.QuoteService
import io.parking.core.data.session.Session
import io.parking.core.data.session.SessionRepository
import io.parking.core.data.session.SessionService
import lorvotor.LorvoTorViewModel
import navigation.MainNavigationEventHandler
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.format.FormatStyle
import org.threeten.bp.temporal.ChronoUnit
import sms.SmsPreferencesController
import webview.withChangeHandlers
import javax.inject.Inject

/**
 * The active-session page of the main screen, driven by [LorvoTorViewModel]: the running session
 * with its zone, plate or space and end; its receipt by e-mail (asking for an address when the user
 * has none), a validation code for it, stopping it, adding time and its SMS preferences over the
 * page; else the last session that ended. The running or last session can be saved; a saved or
 * ended one parks again for as long, through the confirm-payment screen over the page.
 */
class ActiveSessionFragment : ToolbarFragment() {
    /**
     * onViewCreated reads this factory, so it has to be injected before the view is created.
     */
    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    /**
     * Source of the running and ended session lists that loadActiveSession picks from.
     */
    @Inject
    lateinit var sessionRepository: SessionRepository

    @Inject
    lateinit var mainNavigationEventHandler: MainNavigationEventHandler

    lateinit var viewModel: LorvoTorViewModel
    private var router: Router? = null
    /**
     * Set by the receipt tap and cleared once the user load settles. A user state that arrives for
     * any other reason therefore starts no receipt.
     */
    private var receiptWanted = false
    /**
     * Likewise limits the reaction to the e-mail update result to the one that the dialog started.
     */
    private var emailSubmitted = false
    /**
     * render runs on every state change. Without this record, confirm payment would open again
     * each time while the same quote id stays in the state.
     */
    private var shownQuoteId: Long? = null
    /**
     * Replaced whole by the saved-list request, appended to on save and shrunk on delete, and
     * redrawn by showSaved after each change.
     */
    private val savedSessions = mutableListOf<SessionService.QPSavedSessionResponse>()

    override fun getControllerName() = "active_session"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_active_session, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Keyed to the fragment rather than its view, so the same view model comes back when the
        // view is rebuilt.
        viewModel = ViewModelProvider(this, viewModelFactory)[LorvoTorViewModel::class.java]
        val router = Conductor.attachRouter(requireActivity(), view.findViewById(R.id.activeSessionScreens), savedInstanceState)
        // The router restores its backstack from savedInstanceState. The placeholder root is set
        // only when nothing was restored, so it is never stacked twice.
        if (!router.hasRootController()) router.setRoot(RouterTransaction.with(PageTarget()))
        // Back on the page from added time: the session's end may have moved.
        router.addChangeListener(object : ControllerChangeHandler.ControllerChangeListener {
            override fun onChangeStarted(to: Controller?, from: Controller?, isPush: Boolean, container: ViewGroup, handler: ControllerChangeHandler) {}
            override fun onChangeCompleted(to: Controller?, from: Controller?, isPush: Boolean, container: ViewGroup, handler: ControllerChangeHandler) {
                // Only a pop that lands on the root counts. Pushes, and pops between pushed
                // screens, do not reload.
                if (!isPush && to is PageTarget) loadActiveSession()
            }
        })
        this.router = router

        view.findViewById<View>(R.id.activeSessionAddTime).setOnClickListener {
            // backstack.first() is the root PageTarget, because the root is set before any push.
            // It is passed so that add time can report back to it.
            session()?.let { router.pushController(RouterTransaction.with(AddTimeController.newInstance(it.id, router.backstack.first().controller(), false)).withChangeHandlers()) }
        }
        view.findViewById<View>(R.id.activeSessionReceipt).setOnClickListener {
            receiptWanted = true
            // The user is loaded first because the receipt needs an e-mail address. render decides
            // what to do once that load settles.
            viewModel.requestUserLoad()
        }
        view.findViewById<View>(R.id.activeSessionValidate).setOnClickListener {
            // The result comes back through addValidationRequest in render.
            viewModel.submitValidationCode(view.findViewById<TextView>(R.id.activeSessionValidationCode).text.toString().trim())
        }
        view.findViewById<View>(R.id.activeSessionStop).setOnClickListener { viewModel.requestStopParking() }
        view.findViewById<View>(R.id.activeSessionSms).setOnClickListener {
            session()?.let { router.pushController(RouterTransaction.with(SmsPreferencesController.newInstance(it.id)).withChangeHandlers()) }
        }
        view.findViewById<View>(R.id.activeSessionSave).setOnClickListener {
            session()?.let {
                // initialPurchasedEndTime is used over endTime when it is set. For example, start
                // 9:00, initialPurchasedEndTime 10:00 and endTime 11:00 give 60 minutes.
                val minutes = ChronoUnit.MINUTES.between(it.startTime, it.initialPurchasedEndTime ?: it.endTime)
                // Each tap observes its own LiveData. On success, the returned saved session is
                // appended and the list redrawn.
                viewModel.saveSession(SessionService.LorvoTorSessionBody(it.zone.id, it.vehicle?.id, it.space?.id, minutes))
                    .observe(viewLifecycleOwner) { saved -> onDone(saved) { savedSessions += saved.data!!; showSaved() } }
            }
        }
        // The quote that this produces comes back as state.quoteId, and render then opens confirm
        // payment.
        view.findViewById<View>(R.id.activeSessionParkAgain).setOnClickListener { session()?.let { viewModel.requestExtension(it) } }
        viewModel.getLoading().observe(viewLifecycleOwner) {
            view.findViewById<View>(R.id.activeSessionProgress).visibility = if (it) View.VISIBLE else View.GONE
        }
        viewModel.getState().observe(viewLifecycleOwner, Observer { render(it) })
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so coming back to the app picks up sessions that changed in the
        // meantime.
        loadActiveSession()
    }

    /** The latest of the user's running sessions, else the latest that ended, or none. */
    private fun loadActiveSession(active: Boolean = true) {
        // The first call looks at running sessions. An empty or missing list makes one more call
        // with active false, and an empty ended list clears the session.
        val sessions = if (active) sessionRepository.getActiveSessions() else sessionRepository.getEndedSessions()
        sessions.observe(viewLifecycleOwner, object : Observer<io.parking.core.data.Resource<List<Session>>> {
            override fun onChanged(value: io.parking.core.data.Resource<List<Session>>) {
                // LOADING emissions are skipped. The observer removes itself on the first settled
                // result, so each call acts on exactly one answer.
                if (value.status == Status.LOADING) return
                sessions.removeObserver(this)
                // The latest by start time: sessions starting at 8:00 and 9:30 pick the 9:30 one.
                val latest = value.data?.maxByOrNull { it.startTime }
                if (latest != null) viewModel.requestSession(latest.id) else if (active) loadActiveSession(false) else viewModel.clearSession()
            }
        })
    }

    /**
     * Read from the latest view state, so it can be an ended session. The button handlers act on
     * whichever session is held.
     */
    private fun session(): Session? = viewModel.getState().value?.session?.peekContent()?.data

    private fun render(state: LorvoTorViewModel.ViewState) {
        val view = view ?: return
        // A held session goes to exactly one of these two: a running one fills the details, an
        // ended one the last-session line.
        val session = state.session?.peekContent()?.data?.takeIf { it.isActive }
        val last = state.session?.peekContent()?.data?.takeIf { !it.isActive }
        // The empty view also shows while an ended session is displayed, since it depends only on
        // a running one.
        view.findViewById<View>(R.id.activeSessionNone).visibility = if (session == null) View.VISIBLE else View.GONE
        view.findViewById<View>(R.id.activeSessionDetails).visibility = if (session == null) View.GONE else View.VISIBLE
        view.findViewById<View>(R.id.activeSessionLast).visibility = if (last == null) View.GONE else View.VISIBLE
        // Save shows for a running or an ended session alike, but only when the settings turn
        // saved sessions on.
        view.findViewById<View>(R.id.activeSessionSave).visibility =
            if (state.session?.peekContent()?.data != null && viewModel.getSettingsRepo().currentSettings().lorvoTorSettings().savedSessionsEnabled()) View.VISIBLE else View.GONE
        if (session != null) {
            view.findViewById<TextView>(R.id.activeSessionZone).text = getString(R.string.active_session_zone, session.zone.number, session.zone.name)
            view.findViewById<TextView>(R.id.activeSessionPlate).text = session.vehicle?.licensePlateNumber ?: session.space?.number.orEmpty()
            view.findViewById<TextView>(R.id.activeSessionEnds).text =
                getString(R.string.active_session_ends, session.endTime.format(DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)))
            view.findViewById<View>(R.id.activeSessionSms).visibility = if (session.zone.settings.smsEnabled) View.VISIBLE else View.GONE
        }
        if (last != null) view.findViewById<TextView>(R.id.activeSessionLastText).text = getString(
            R.string.active_session_last, getString(R.string.active_session_zone, last.zone.number, last.zone.name),
            last.vehicle?.licensePlateNumber ?: last.space?.number.orEmpty()
        )
        // A successful saved list replaces the local copy instead of merging with it.
        state.savedLorvoTorSessionsRequest?.content?.let { onDone(it) { savedSessions.clear(); savedSessions += it.data.orEmpty(); showSaved() } }
        // A quote id that differs from the recorded one opens confirm payment. Rendering the same
        // state again does not.
        state.quoteId?.takeIf { it != shownQuoteId }?.let {
            shownQuoteId = it
            mainNavigationEventHandler.showConfirmPayment(
                router ?: return, it, zoneId = state.zoneId!!, zoneName = state.zoneName.orEmpty(), zoneNumber = state.zoneNumber.orEmpty(),
                spaceNumber = state.spaceOrLPN.orEmpty(), walletOnly = state.isWalletOnly == true, isCommercialZoneSelected = state.isCommercialZone == true
            )
        }
        // The error is reset after it is shown, so a later render does not show the same message
        // again.
        if (state.errorType != LorvoTorViewModel.ViewState.ErrorType.NONE) {
            if (state.errorType == LorvoTorViewModel.ViewState.ErrorType.QUICK_PARK_UNAVAILABLE) showError(R.string.quick_park_unavailable)
            else showQuoteError(state.serverErrorMessage)
            viewModel.resetError()
        }
        state.user?.content?.let { user ->
            if (receiptWanted && user.status != Status.LOADING) {
                receiptWanted = false
                val email = user.data?.email
                if (user.status == Status.ERROR) showServerError()
                else if (email.isNullOrBlank()) askForEmail()
                else viewModel.requestReceipts()
            }
        }
        state.updateEmailRequest?.content?.let {
            // A successful update goes straight on to the receipts, so the user does not tap
            // again.
            if (emailSubmitted && it.status != Status.LOADING) {
                emailSubmitted = false
                if (it.status == Status.SUCCESS) viewModel.requestReceipts() else showServerError()
            }
        }
        // Unlike the user and e-mail results, these have no guard flag and react whenever the
        // state carries a settled result.
        state.receiptRequest?.content?.let {
            if (it.status == Status.SUCCESS) showInfo(R.string.active_session_receipt_sent)
            else if (it.status == Status.ERROR) showServerError()
        }
        state.addValidationRequest?.content?.let {
            if (it.status == Status.SUCCESS) showInfo(R.string.active_session_validated)
            else if (it.status == Status.ERROR) showQuoteError(it.message)
        }
        state.stopParkingRequest?.content?.let {
            if (it.status == Status.SUCCESS) {
                showInfo(R.string.active_session_stopped)
                // The lookup runs again and falls back to ended sessions when none is running.
                loadActiveSession()
            } else if (it.status == Status.ERROR) showServerError()
        }
    }

    /** The quote error that the server's [message] names, else the server error. */
    private fun showQuoteError(message: String?) {
        // The server message is matched against each error type's errorType text. A message equal
        // to none of them falls back to the generic server error.
        QuoteService.QuoteErrorType.values().firstOrNull { it.errorType == message }?.let { showError(it.errorString) } ?: showServerError()
    }

    /** Runs [success] once a request has succeeded; a failed one shows the server error. */
    private fun <T> onDone(result: io.parking.core.data.Resource<T>, success: () -> Unit) {
        // LOADING does nothing, so the callback can run on every emission and acts only once the
        // request settles.
        if (result.status == Status.SUCCESS) success() else if (result.status == Status.ERROR) showServerError()
    }

    /** The saved sessions under their heading: zone, plate or space and duration, each to park again or delete. */
    private fun showSaved() {
        val list = view?.findViewById<ViewGroup>(R.id.activeSessionSaved) ?: return
        list.visibility = if (savedSessions.isEmpty()) View.GONE else View.VISIBLE
        // Child 0 is kept as the heading and all the others are rebuilt, so the layout has to hold
        // the heading as its first child.
        list.removeViews(1, list.childCount - 1)
        savedSessions.forEach { saved ->
            val row = layoutInflater.inflate(R.layout.item_saved_session, list, false)
            row.findViewById<TextView>(R.id.savedSessionText).text = getString(
                R.string.saved_session, getString(R.string.active_session_zone, saved.zone.number, saved.zone.name),
                saved.vehicle?.licensePlateNumber ?: saved.space?.number.orEmpty(), saved.parkTimeMinutes
            )
            row.findViewById<View>(R.id.savedSessionParkAgain).setOnClickListener {
                val now = OffsetDateTime.now()
                // Builds a new Session with id 0 that starts now and lasts the saved duration,
                // e.g. 45 minutes from 14:00 runs to 14:45. requestExtension then handles it like
                // the park-again tap does.
                viewModel.requestExtension(Session(0, saved.zone, saved.space, saved.vehicle, now, now.plusMinutes(saved.parkTimeMinutes), null, false, null, null, null, null))
            }
            row.findViewById<View>(R.id.savedSessionDelete).setOnClickListener {
                // The row is removed only on success. A failed delete shows the server error and
                // keeps the row.
                viewModel.deleteSession(saved.lorvoTorId).observe(viewLifecycleOwner) { onDone(it) { savedSessions -= saved; showSaved() } }
            }
            list.addView(row)
        }
    }

    private fun askForEmail() {
        val input = EditText(requireContext()).apply { id = R.id.emailAddressEditText; setHint(R.string.email_address) }
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.active_session_email_title)
            .setView(input)
            .setPositiveButton(R.string.confirm) { _, _ ->
                emailSubmitted = true
                // The flag lets render react once to this update's result.
                viewModel.requestEmailUpdate(input.text.toString().trim())
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /** Back closes the screen opened over the page; false when none is open. */
    fun handleBack(): Boolean = (router?.backstackSize ?: 0) > 1 && router?.handleBack() == true

    /** The page's place at the root of its router: add time is pushed over it and tells it when it can't add time. */
    class PageTarget : Controller(), AddTimeController.CloseListener {
        /**
         * Draws an empty view; the page's content comes from the fragment layout, not from this
         * controller.
         */
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View = View(container.context)

        /**
         * The message is a long toast, since this root controller draws nothing of its own.
         */
        override fun onClose() {
            Toast.makeText(activity, R.string.add_time_unavailable, Toast.LENGTH_LONG).show()
        }
    }
}
