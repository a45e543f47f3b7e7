package app.analytics

import analytics.Analytics
import android.os.Bundle
import io.parking.core.data.Resource

/** Logs a failed request as the event [name], with the server's message and status code. */
fun Analytics.logErrorEvent(name: String, resource: Resource<*>) {
    logEvent(name, Bundle().apply {
        putString("message", resource.message)
        resource.error?.let { putInt("code", it.errorCode) }
    })
}
