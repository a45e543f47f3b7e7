package analytics

import android.app.Activity
import android.os.Bundle
import di.Injector

/**
 * Screen views and events of the app.
 */
interface Analytics {
    fun trackScreen(activity: Activity, screenName: String, params: Bundle?)

    fun logEvent(name: String, params: Bundle? = null)

    fun track(event: String, params: Bundle? = null)

    companion object {
        /** The screens' injection hook: fills their `@Inject` members. */
        fun inject(target: Any) = Injector.inject(target)
    }
}
