/*
 * Keeps the most recent authorization event and broadcasts each pushed event to current
 * subscribers.
 */
package io.parking.core.data.api

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.subjects.PublishSubject
import timber.log.Timber

class RxAuthorizationEventProvider: AuthorizationEventProvider {
    /**
     * A PublishSubject replays nothing, so late subscribers miss earlier events and must read
     * latestEvent.
     */
    private val subject: PublishSubject<AuthorizationEventProvider.Event> = PublishSubject.create()
    private var lastEvent:AuthorizationEventProvider.Event? = null

    override fun latestEvent(): AuthorizationEventProvider.Event? = lastEvent

    override fun push(event: AuthorizationEventProvider.Event) {
        lastEvent = event
        subject.onNext(event)
    }

    override fun toFlowable(): Flowable<AuthorizationEventProvider.Event> {
        // LATEST keeps only the newest event when a slow subscriber falls behind.
        return subject.toFlowable(BackpressureStrategy.LATEST).doOnNext {
            Timber.d("Here $it")
        }
    }
}
