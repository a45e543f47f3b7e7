package app.checkout

/** What the confirm screen does once a payment has been made. */
sealed class SessionEvent

/** The session [sessionId] was started; the next screen shows it loading. */
class ShowLoadingEvent(val sessionId: Long) : SessionEvent()

/** The session [sessionId] could not be set up. */
class ShowErrorEvent(val sessionId: Long?) : SessionEvent()
