package app.analytics

import analytics.Analytics
import android.os.Bundle
import io.parking.core.data.Resource
import io.parking.core.data.session.Session

/** Logs a failed request as the event [name], with the server's message and status code. */
fun Analytics.logErrorEvent(name: String, resource: Resource<*>) {
    logEvent(name, Bundle().apply {
        putString("message", resource.message)
        resource.error?.let { putInt("code", it.errorCode) }
    })
}

/** Logs a paid parking session as a purchase: the session, its zone and the payment. */
fun Analytics.logPurchase(session: Session, transaction: Session.Transaction) {
    logEvent("purchase", Bundle().apply {
        putLong("session_id", session.id)
        putLong("zone_id", session.zone.id)
        putLong("transaction_id", transaction.id)
        putFloat("amount", transaction.amount)
        putString("currency", transaction.currency)
    })
}
