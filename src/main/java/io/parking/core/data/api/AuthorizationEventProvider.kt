/*
 * Describes a source of authorization events that can be read as the latest value, streamed or
 * pushed.
 */
package io.parking.core.data.api

import io.reactivex.Flowable

interface AuthorizationEventProvider {
    fun latestEvent(): Event?
    fun toFlowable(): Flowable<Event>
    fun push(event: Event)

    enum class Event {
        AUTHORIZATION_PENDING,
        AUTHORIZATION_COMPLETE,
        REFRESH_SUCCESSFUL,
        UNAUTHORIZED
    }
}
