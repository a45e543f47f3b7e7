/*
 * Writes each screen view and event as one info line through Timber. track goes through logEvent,
 * and the params of both are logged the same way.
 */
package analytics

import android.app.Activity
import android.content.Context
import android.os.Bundle
import timber.log.Timber

/**
 * Writes screen views and events to the log.
 */
class AnalyticsImpl(private val context: Context) : Analytics {

    override fun trackScreen(activity: Activity, screenName: String, params: Bundle?) {
        Timber.i("screen %s %s", screenName, params?.let { describe(it) } ?: "")
    }

    override fun logEvent(name: String, params: Bundle?) {
        Timber.i("event %s %s", name, params?.let { describe(it) } ?: "")
    }

    override fun track(event: String, params: Bundle?) = logEvent(event, params)

    /**
     * Keys are sorted, so the same params always log in the same order, for example {a=1, b=x}.
     */
    @Suppress("DEPRECATION")
    private fun describe(params: Bundle) = params.keySet().sorted().joinToString(prefix = "{", postfix = "}") { "$it=${params.get(it)}" }
}
