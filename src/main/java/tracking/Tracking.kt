package tracking

import analytics.Analytics

/** Logs a user action as an event. */
object Tracking {
    fun logEvent(analytics: Analytics, name: String) = analytics.logEvent(name)
}
