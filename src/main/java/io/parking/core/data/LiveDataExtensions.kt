package io.parking.core.data

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

/**
 * Observes with [observer] once only: an earlier registration of the same observer is removed first.
 */
fun <T> LiveData<T>.reObserve(owner: LifecycleOwner, observer: Observer<in T>) {
    removeObserver(observer)
    observe(owner, observer)
}

@JvmName("reObserveLiveData")
fun <T> reObserve(liveData: LiveData<T>, owner: LifecycleOwner, observer: Observer<in T>) =
    liveData.reObserve(owner, observer)
