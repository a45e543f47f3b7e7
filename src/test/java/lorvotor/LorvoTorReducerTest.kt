/*
 * Feeds actions to LorvoTorReducer from a fixed starting state and checks which fields of the
 * returned state change. It covers validation results and an error followed by a loaded quote.
 */
package lorvotor

import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.session.Session
import lorvotor.LorvoTorReducer.Action
import lorvotor.LorvoTorViewModel.ViewState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class LorvoTorReducerTest {
    private val reducer = LorvoTorReducer()
    private val shown = Resource<Session>(Status.SUCCESS)
    /**
     * The session starts as an event wrapping shown, so assertSame can tell whether a reduce put a
     * different object there.
     */
    private val state = ViewState(session = common.Event(shown))

    @Test
    fun onlyASuccessfulValidationReplacesTheSessionShown() {
        // Even a SUCCESS result with no data leaves the same session object in place.
        val validated = Resource<Session>(Status.SUCCESS, data = null)
        assertSame(shown, reducer.reduce(state, Action.ValidationResult(validated)).session!!.peekContent())

        val failed = reducer.reduce(state, Action.ValidationResult(Resource(Status.ERROR, message = "Invalid validation code")))
        assertSame(shown, failed.session!!.peekContent())
        // A failed validation goes to addValidationRequest instead and keeps its ERROR status,
        // while the session stays as it was.
        assertEquals(Status.ERROR, failed.addValidationRequest!!.peekContent()!!.status)
    }

    @Test
    fun aReadyQuoteClearsTheErrorShown() {
        val failed = reducer.reduce(state, Action.ShowError(Action.Error(ViewState.ErrorType.QUOTE_REQUEST, "Zone closed")))
        assertEquals(ViewState.ErrorType.QUOTE_REQUEST, failed.errorType)

        val ready = reducer.reduce(failed, Action.SessionReady(Action.QuoteLoaded(7, 101, "Tryon St North", "1001", "101", true, false, false)))
        assertEquals(ViewState.ErrorType.NONE, ready.errorType)
        assertNull(ready.serverErrorMessage)
        // The first QuoteLoaded argument becomes quoteId, so 7 comes back as 7L; the same step
        // resets errorType to NONE and clears the server message.
        assertEquals(7L, ready.quoteId)
        assertNull(reducer.reduce(ready, Action.ClearSession()).session)
    }
}
