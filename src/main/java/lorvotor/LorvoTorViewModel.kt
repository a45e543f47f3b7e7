package lorvotor

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import common.Event
import datetime.DateTimeProvider
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.quote.CalculationOption
import io.parking.core.data.quote.Quote
import io.parking.core.data.quote.QuoteRepository
import io.parking.core.data.quote.isWalletOnly
import io.parking.core.data.session.Session
import io.parking.core.data.session.SessionRepository
import io.parking.core.data.session.SessionService
import io.parking.core.data.user.User
import io.parking.core.data.user.UserRepository
import io.parking.core.data.user.UserService
import io.parking.core.data.wallet.Wallet
import io.parking.core.data.wallet.WalletRepository
import settings.ActivityContextHelper
import settings.SettingsRepository

/**
 * View model that holds the business logic for quick parking. Results from the repositories are
 * reduced by [LorvoTorReducer] down to a single source of truth called [ViewState].
 */
class LorvoTorViewModel(
    private val sessionRepository: SessionRepository,
    private val userRepository: UserRepository,
    private val quoteRepository: QuoteRepository,
    private val walletRepository: WalletRepository,
    private val settingsRepo: SettingsRepository,
    private val operatorLoginPreferenceUtil: ActivityContextHelper
) : ViewModel() {

    /**
     * Holds the current [ViewState] that the view renders. Results inside the state are wrapped
     * in [Event] objects so that they can be handled once.
     */
    private val state = MediatorLiveData<ViewState>()
    private var viewState = ViewState()
    private val reducer = LorvoTorReducer()

    // Triggers representing a distinct need for a certain data point; each one is switch-mapped
    // to a repository call below
    private val sessionRequest: MutableLiveData<Event<Long>> = MutableLiveData()
    private val userLoadRequest: MutableLiveData<Event<Unit>> = MutableLiveData()
    private val receiptRequest: MutableLiveData<Event<Long>> = MutableLiveData()
    private val stopParkingRequest: MutableLiveData<Event<Long>> = MutableLiveData()
    private val validationRequest: MutableLiveData<Event<ValidationRequest>> = MutableLiveData()
    private val emailRequest: MutableLiveData<Event<String>> = MutableLiveData()

    // Backing value for the saved sessions
    private var savedSessions: LiveData<Resource<List<SessionService.QPSavedSessionResponse>>> =
        sessionRepository.getSavedSessions()

    // Loading flag, set while an extension quote is requested
    private val loading = MutableLiveData<Boolean>()

    init {
        // The flag starts as false so observers get a value before any extension is requested.
        loading.postValue(false)

        // Apply the zone details whenever they have finished loading
        val settingsData = settingsRepo.loadZoneDetails(true)
        state.addSource(settingsData) {
            // LOADING emissions, and finished ones without data, leave the state unchanged.
            if (it.status != Status.LOADING) {
                it.data?.let { parkingZoneDetails ->
                    updateState(reducer.reduce(viewState, LorvoTorReducer.Action.ZoneLoaded(parkingZoneDetails)))
                }
            }
        }

        // Each trigger is connected to a repository function, and its emissions are reduced into
        // the view state as they complete.
        val sessionData = Transformations.switchMap(sessionRequest) {
            // A request without content maps to no source, so nothing is reduced for it.
            it.content?.let { sessionId -> sessionRepository.get(sessionId) }
        }
        state.addSource(sessionData) { sessionResource ->
            updateState(reducer.reduce(viewState, LorvoTorReducer.Action.SessionLoaded(sessionResource)))
        }

        // Request receipts
        val receiptData = Transformations.switchMap(receiptRequest) {
            it.content?.let { sessionId -> sessionRepository.sendReceipts(sessionId) }
        }
        state.addSource(receiptData) {
            updateState(reducer.reduce(viewState, LorvoTorReducer.Action.ReceiptsSent(it)))
        }

        // Request a session be stopped; a missing or non-positive id results in an error resource
        val stopData = Transformations.switchMap(stopParkingRequest) { stopRequest ->
            val request = stopRequest.content
            // A null or non-positive id never reaches the repository. It is answered right away
            // with an ERROR resource carrying 500.
            return@switchMap if (request == null || request <= 0L) {
                val error = MutableLiveData<Resource<SessionService.StopResponse>>()
                // postValue delivers the error asynchronously, after the new source has been
                // returned to switchMap.
                error.postValue(Resource(Status.ERROR, error = Resource.Error(500)))
                error
            } else {
                sessionRepository.stopParking(request)
            }
        }
        state.addSource(stopData) { stopResource ->
            updateState(reducer.reduce(viewState, LorvoTorReducer.Action.StopParkingResult(stopResource)))
        }

        // Request a session be validated
        val validationData = Transformations.switchMap(validationRequest) {
            it.content?.let { validationRequest ->
                quoteRepository.addValidationCodeToActiveSession(validationRequest.sessionId, validationRequest.validationCode)
            }
        }
        state.addSource(validationData) {
            updateState(reducer.reduce(viewState, LorvoTorReducer.Action.ValidationResult(it)))
        }

        // Load the user
        val userData = Transformations.switchMap(userLoadRequest) { userRepository.load() }
        state.addSource(userData) {
            updateState(reducer.reduce(viewState, LorvoTorReducer.Action.UserLoaded(it)))
        }

        // Update the user's email, then reload the user
        val emailData = Transformations.switchMap(emailRequest) {
            it.content?.let { email ->
                userRepository.update(UserService.UserUpdates(email = email))
            }
        }
        state.addSource(emailData) {
            updateState(reducer.reduce(viewState, LorvoTorReducer.Action.EmailUpdated(it)))
            // This runs on every emission of the email update, so a user reload is requested for
            // each status that update reports.
            requestUserLoad()
        }

        // Saved sessions are only observed when the settings allow it
        if (settingsRepo.currentSettings().lorvoTorSettings().savedSessionsEnabled()) {
            state.addSource(savedSessions) {
                updateState(reducer.reduce(viewState, LorvoTorReducer.Action.SavedSessionsLoaded(it)))
            }
        }
    }

    /**
     * Simple helper method to facilitate a quote request via the [quoteRepository]
     */
    private fun requestQuote(
        zoneId: Long,
        spaceId: Long?,
        vehicleId: Long?,
        duration: Long
    ): LiveData<Resource<Quote>> =
        quoteRepository.requestQuote(
            startTime = DateTimeProvider.now(),
            parkTimeMinutes = duration,
            zoneId = zoneId,
            vehicleId = vehicleId,
            spaceId = spaceId,
            calculationOption = CalculationOption.LorvoTor
        )

    /**
     * Save the new [viewState] which has been reduced, updating the internal LiveData with this
     * value causes the view to simply render the new data as soon as it becomes available
     */
    private fun updateState(newState: ViewState) {
        // The field is assigned synchronously before posting. Reducers called in quick succession
        // therefore build on the latest state, even though postValue may deliver it later or merge
        // several posts into one.
        viewState = newState
        state.postValue(newState)
    }

    /**
     * Request validation of this sessions validationCode
     */
    fun submitValidationCode(validationCode: String) {
        // Nothing is sent while the view state holds no loaded session. The id comes from the
        // current session, not from the caller.
        viewState.session?.peekContent()?.data?.let {
            validationRequest.postValue(Event(ValidationRequest(it.id, validationCode)))
        }
    }

    /**
     * Clears the session from the view state
     */
    fun clearSession() {
        updateState(reducer.reduce(viewState, LorvoTorReducer.Action.ClearSession()))
    }

    fun deleteSession(lorvoTorId: String) = sessionRepository.deleteSession(lorvoTorId)

    fun getLoading() = loading

    /**
     * Returns the location phrase of the view state, falling back to the one provided by
     * [operatorLoginPreferenceUtil] when it is null or empty
     */
    fun getLocationPhrase(context: Context): String? {
        val contextPhraseFromPreferences = operatorLoginPreferenceUtil.getLocationPhrase(context)
        // The view state phrase wins whenever it is non-empty. The preference is still read on
        // every call.
        return if (viewState.locationPhrase.isNullOrEmpty()) {
            contextPhraseFromPreferences
        } else {
            viewState.locationPhrase
        }
    }

    /**
     * Requests a given session, and saves it in our view state
     */
    fun requestSession(sessionId: Long) {
        // setValue must be called on the main thread, unlike the postValue used for validation
        // requests.
        sessionRequest.value = Event(sessionId)
    }

    fun getSettingsRepo() = settingsRepo

    fun getState() = state

    /**
     * Responsible for fetching the user and updating the state
     */
    fun requestUserLoad() {
        userLoadRequest.value = Event()
    }

    /**
     * Determines the duration of the original session and kicks off a quote for the same
     * duration in the same zone.
     */
    fun requestExtension(oldSession: Session) {
        val initialPurchasedEndTime = oldSession.initialPurchasedEndTime
        // Minutes between the session start and either its initial purchased end time or its end
        // time. The initial purchased end time is used only when the setting allows it and it
        // falls after the start. Integer division drops leftover seconds: a start of 10:00:00 and
        // an end of 11:30:45 give 5445 s, so 90 minutes.
        val durationMinutes =
            ((if (initialPurchasedEndTime != null &&
                    settingsRepo.currentSettings().lorvoTorSettings().extendFromInitialEndTime() &&
                    initialPurchasedEndTime.isAfter(oldSession.startTime)
                )
                    initialPurchasedEndTime
                else
                    oldSession.endTime).toEpochSecond() -
                    oldSession.startTime.toEpochSecond()) / 60
        val zoneId = oldSession.zone.id
        val quoteSource = requestQuote(zoneId, oldSession.space?.id, oldSession.vehicle?.id, durationMinutes)
        // A new source is attached on every call. It stays attached through LOADING and is removed
        // only on SUCCESS or ERROR, so later emissions from a finished quote are not reduced
        // again.
        state.addSource(quoteSource) { resourceQuote ->
            val newOrChangedState: ViewState = when (resourceQuote.status) {
                Status.SUCCESS -> {
                    loading.postValue(false)
                    state.removeSource(quoteSource)
                    // A successful quote without data is reported as QUICK_PARK_UNAVAILABLE rather
                    // than as a quote request error.
                    resourceQuote.data?.let { quote ->
                        reducer.reduce(
                            viewState, LorvoTorReducer.Action.SessionReady(
                                LorvoTorReducer.Action.QuoteLoaded(
                                    quote.id,
                                    zoneId,
                                    oldSession.zone.name,
                                    oldSession.zone.number,
                                    oldSession.vehicle?.licensePlateNumber
                                        ?: oldSession.space?.number ?: "",
                                    oldSession.zone.settings.smsEnabled,
                                    oldSession.zone.settings.isCommercial,
                                    quote.isWalletOnly()
                                )
                            )
                        )
                    } ?: reducer.reduce(
                        viewState, LorvoTorReducer.Action.ShowError(
                            LorvoTorReducer.Action.Error(ViewState.ErrorType.QUICK_PARK_UNAVAILABLE)
                        )
                    )
                }
                Status.ERROR -> {
                    loading.postValue(false)
                    state.removeSource(quoteSource)
                    reducer.reduce(
                        viewState, LorvoTorReducer.Action.ShowError(
                            LorvoTorReducer.Action.Error(
                                ViewState.ErrorType.QUOTE_REQUEST,
                                resourceQuote.message
                            )
                        )
                    )
                }
                // The loading flag stays true until the same source reports SUCCESS or ERROR.
                Status.LOADING -> {
                    loading.postValue(true)
                    reducer.reduce(viewState, LorvoTorReducer.Action.Loading())
                }
            }
            updateState(newOrChangedState)
        }
    }

    /**
     * Resets the error type to [ViewState.ErrorType.NONE], allowing for [ViewState] updates to not
     * rely on retriggering
     */
    fun resetError() {
        // Setting NONE through the same reducer lets the view clear a shown error without waiting
        // for a new request.
        updateState(
            reducer.reduce(viewState, LorvoTorReducer.Action.ShowError(LorvoTorReducer.Action.Error(ViewState.ErrorType.NONE)))
        )
    }

    fun saveSession(
        session: SessionService.LorvoTorSessionBody
    ): LiveData<Resource<SessionService.QPSavedSessionResponse>> =
        sessionRepository.saveSession(session)

    fun requestReceipts() {
        // Without a loaded session in the view state, no receipt request is made.
        viewState.session?.peekContent()?.data?.let {
            receiptRequest.value = Event(it.id)
        }
    }

    fun checkOperatorLogin(context: Context) {
        // An operator counts as logged in whenever the helper returns a non-null operator.
        updateState(
            reducer.reduce(
                viewState, LorvoTorReducer.Action.CheckOperatorLogin(
                    LorvoTorReducer.OperatorLogin(
                        operatorLoginPreferenceUtil.loggedInOperator() != null
                    )
                )
            )
        )
    }

    fun requestStopParking() {
        // Without a loaded session in the view state, no stop request is made, so the non-positive
        // id check above only sees ids taken from a session.
        viewState.session?.peekContent()?.data?.let {
            stopParkingRequest.value = Event(it.id)
        }
    }

    fun requestEmailUpdate(email: String) {
        emailRequest.value = Event(email)
    }

    /**
     * View state represents the view layer. It contains all the state this view needs in order to
     * show itself to the user, including the results of requests that the view has to act on.
     */
    data class ViewState(
        val session: Event<Resource<Session>>? = null,
        val user: Event<Resource<User>>? = null,
        val receiptRequest: Event<Resource<Any>>? = null,
        val extensionRequest: Event<Resource<Wallet>>? = null,
        val stopParkingRequest: Event<Resource<SessionService.StopResponse>>? = null,
        val addValidationRequest: Event<Resource<Session>>? = null,
        val updateEmailRequest: Event<Resource<UserService.UserUpdates>>? = null,
        val savedLorvoTorSessionsRequest: Event<Resource<List<SessionService.QPSavedSessionResponse>>>? = null,
        val resourcesEnabled: Boolean? = null,
        val isSingleZone: Boolean = false,
        val inAppLinksEnabled: Boolean = false,
        val locationPhrase: String? = null,
        val quoteId: Long? = null,
        val zoneId: Long? = null,
        val zoneName: String? = null,
        val zoneNumber: String? = null,
        val spaceOrLPN: String? = null,
        val smsEnabled: Boolean? = false,
        val isCommercialZone: Boolean? = false,
        val isWalletOnly: Boolean? = false,
        val errorType: ErrorType = ErrorType.NONE,
        val serverErrorMessage: String? = null
    ) {
        /**
         * NONE is the default and means no error should be shown.
         */
        enum class ErrorType {
            QUOTE_REQUEST,
            QUICK_PARK_UNAVAILABLE,
            NONE
        }
    }

    /**
     * Pairs the session id with the code so both travel in one validation event.
     */
    data class ValidationRequest(val sessionId: Long, val validationCode: String)
}
