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
import lorvotor.LorvoTorViewModel
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.format.FormatStyle
import webview.withChangeHandlers
import javax.inject.Inject

/**
 * The active-session page of the main screen, driven by [LorvoTorViewModel]: the running session
 * with its zone, plate or space and end; its receipt by e-mail (asking for an address when the user
 * has none), a validation code for it, stopping it, and adding time over the page.
 */
class ActiveSessionFragment : ToolbarFragment() {
    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    @Inject
    lateinit var sessionRepository: SessionRepository

    lateinit var viewModel: LorvoTorViewModel
    private var router: Router? = null
    private var receiptWanted = false
    private var emailSubmitted = false

    override fun getControllerName() = "active_session"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_active_session, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel = ViewModelProvider(this, viewModelFactory)[LorvoTorViewModel::class.java]
        val router = Conductor.attachRouter(requireActivity(), view.findViewById(R.id.activeSessionScreens), savedInstanceState)
        if (!router.hasRootController()) router.setRoot(RouterTransaction.with(PageTarget()))
        // Back on the page from added time: the session's end may have moved.
        router.addChangeListener(object : ControllerChangeHandler.ControllerChangeListener {
            override fun onChangeStarted(to: Controller?, from: Controller?, isPush: Boolean, container: ViewGroup, handler: ControllerChangeHandler) {}
            override fun onChangeCompleted(to: Controller?, from: Controller?, isPush: Boolean, container: ViewGroup, handler: ControllerChangeHandler) {
                if (!isPush && to is PageTarget) loadActiveSession()
            }
        })
        this.router = router

        view.findViewById<View>(R.id.activeSessionAddTime).setOnClickListener {
            session()?.let { router.pushController(RouterTransaction.with(AddTimeController.newInstance(it.id, router.backstack.first().controller(), false)).withChangeHandlers()) }
        }
        view.findViewById<View>(R.id.activeSessionReceipt).setOnClickListener {
            receiptWanted = true
            viewModel.requestUserLoad()
        }
        view.findViewById<View>(R.id.activeSessionValidate).setOnClickListener {
            viewModel.submitValidationCode(view.findViewById<TextView>(R.id.activeSessionValidationCode).text.toString().trim())
        }
        view.findViewById<View>(R.id.activeSessionStop).setOnClickListener { viewModel.requestStopParking() }
        viewModel.getState().observe(viewLifecycleOwner, Observer { render(it) })
    }

    override fun onStart() {
        super.onStart()
        loadActiveSession()
    }

    /** The first of the user's running sessions, or none. */
    private fun loadActiveSession() {
        val active = sessionRepository.getActiveSessions()
        active.observe(viewLifecycleOwner, object : Observer<io.parking.core.data.Resource<List<Session>>> {
            override fun onChanged(value: io.parking.core.data.Resource<List<Session>>) {
                if (value.status == Status.LOADING) return
                active.removeObserver(this)
                val first = value.data?.firstOrNull()
                if (first != null) viewModel.requestSession(first.id) else viewModel.clearSession()
            }
        })
    }

    private fun session(): Session? = viewModel.getState().value?.session?.peekContent()?.data

    private fun render(state: LorvoTorViewModel.ViewState) {
        val view = view ?: return
        val session = state.session?.peekContent()?.data?.takeIf { it.isActive }
        view.findViewById<View>(R.id.activeSessionNone).visibility = if (session == null) View.VISIBLE else View.GONE
        view.findViewById<View>(R.id.activeSessionDetails).visibility = if (session == null) View.GONE else View.VISIBLE
        if (session != null) {
            view.findViewById<TextView>(R.id.activeSessionZone).text = getString(R.string.active_session_zone, session.zone.number, session.zone.name)
            view.findViewById<TextView>(R.id.activeSessionPlate).text = session.vehicle?.licensePlateNumber ?: session.space?.number.orEmpty()
            view.findViewById<TextView>(R.id.activeSessionEnds).text =
                getString(R.string.active_session_ends, session.endTime.format(DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)))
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
            if (emailSubmitted && it.status != Status.LOADING) {
                emailSubmitted = false
                if (it.status == Status.SUCCESS) viewModel.requestReceipts() else showServerError()
            }
        }
        state.receiptRequest?.content?.let {
            if (it.status == Status.SUCCESS) showInfo(R.string.active_session_receipt_sent)
            else if (it.status == Status.ERROR) showServerError()
        }
        state.addValidationRequest?.content?.let {
            if (it.status == Status.SUCCESS) showInfo(R.string.active_session_validated)
            else if (it.status == Status.ERROR) {
                QuoteService.QuoteErrorType.values().firstOrNull { type -> type.errorType == it.message }
                    ?.let { type -> showError(type.errorString) } ?: showServerError()
            }
        }
        state.stopParkingRequest?.content?.let {
            if (it.status == Status.SUCCESS) {
                showInfo(R.string.active_session_stopped)
                viewModel.clearSession()
            } else if (it.status == Status.ERROR) showServerError()
        }
    }

    private fun askForEmail() {
        val input = EditText(requireContext()).apply { id = R.id.emailAddressEditText; setHint(R.string.email_address) }
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.active_session_email_title)
            .setView(input)
            .setPositiveButton(R.string.confirm) { _, _ ->
                emailSubmitted = true
                viewModel.requestEmailUpdate(input.text.toString().trim())
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /** Back closes the screen opened over the page; false when none is open. */
    fun handleBack(): Boolean = (router?.backstackSize ?: 0) > 1 && router?.handleBack() == true

    /** The page's place at the root of its router: add time is pushed over it and tells it when it can't add time. */
    class PageTarget : Controller(), AddTimeController.CloseListener {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View = View(container.context)

        override fun onClose() {
            Toast.makeText(activity, R.string.add_time_unavailable, Toast.LENGTH_LONG).show()
        }
    }
}
