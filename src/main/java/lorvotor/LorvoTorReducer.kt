package lorvotor

import common.Event
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.session.Session
import io.parking.core.data.session.SessionService
import io.parking.core.data.user.User
import io.parking.core.data.user.UserService
import lorvotor.LorvoTorViewModel.ViewState
import details.ParkingZoneDetails

/**
 * Folds each result of the quick-park requests into the next [ViewState]. Results are wrapped in
 * [Event]s so that the view acts on each of them once.
 */
class LorvoTorReducer {

    fun reduce(state: ViewState, action: Action): ViewState = when (action) {
        is Action.ZoneLoaded -> state.copy(
            resourcesEnabled = action.details.resourcesEnabled,
            isSingleZone = action.details.isSingleZone,
            inAppLinksEnabled = action.details.inAppLinksEnabled,
            locationPhrase = action.details.locationPhrase
        )
        is Action.SessionLoaded -> state.copy(session = Event(action.session))
        is Action.ReceiptsSent -> state.copy(receiptRequest = Event(action.result))
        is Action.StopParkingResult -> state.copy(stopParkingRequest = Event(action.result))
        // A validated session comes back changed, so it also replaces the session shown.
        is Action.ValidationResult -> if (action.result.status == Status.SUCCESS && action.result.data != null) {
            state.copy(addValidationRequest = Event(action.result), session = Event(action.result))
        } else {
            state.copy(addValidationRequest = Event(action.result))
        }
        is Action.UserLoaded -> state.copy(user = Event(action.user))
        is Action.EmailUpdated -> state.copy(updateEmailRequest = Event(action.result))
        is Action.SavedSessionsLoaded -> state.copy(savedLorvoTorSessionsRequest = Event(action.result))
        is Action.ClearSession -> state.copy(session = null)
        is Action.SessionReady -> action.quote.let {
            state.copy(
                quoteId = it.quoteId,
                zoneId = it.zoneId,
                zoneName = it.zoneName,
                zoneNumber = it.zoneNumber,
                spaceOrLPN = it.spaceOrLPN,
                smsEnabled = it.smsEnabled,
                isCommercialZone = it.isCommercial,
                isWalletOnly = it.isWalletOnly,
                errorType = ViewState.ErrorType.NONE,
                serverErrorMessage = null
            )
        }
        is Action.ShowError -> state.copy(errorType = action.error.type, serverErrorMessage = action.error.message)
        // The view shows loading through the view model's own flag; the state stays as it is.
        is Action.Loading -> state
        // The view state keeps no operator field: an operator login changes nothing shown here.
        is Action.CheckOperatorLogin -> state
    }

    class OperatorLogin(val loggedIn: Boolean)

    sealed class Action {
        class ZoneLoaded(val details: ParkingZoneDetails) : Action()
        class SessionLoaded(val session: Resource<Session>) : Action()
        class ReceiptsSent(val result: Resource<Any>) : Action()
        class StopParkingResult(val result: Resource<SessionService.StopResponse>) : Action()
        class ValidationResult(val result: Resource<Session>) : Action()
        class UserLoaded(val user: Resource<User>) : Action()
        class EmailUpdated(val result: Resource<UserService.UserUpdates>) : Action()
        class SavedSessionsLoaded(val result: Resource<List<SessionService.QPSavedSessionResponse>>) : Action()
        class ClearSession : Action()
        class SessionReady(val quote: QuoteLoaded) : Action()
        class QuoteLoaded(
            val quoteId: Long?,
            val zoneId: Long,
            val zoneName: String?,
            val zoneNumber: String?,
            val spaceOrLPN: String,
            val smsEnabled: Boolean?,
            val isCommercial: Boolean?,
            val isWalletOnly: Boolean
        )
        class ShowError(val error: Error) : Action()
        class Error(val type: ViewState.ErrorType, val message: String? = null)
        class Loading : Action()
        class CheckOperatorLogin(val login: OperatorLogin) : Action()
    }
}
