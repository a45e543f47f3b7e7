package util

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

/**
 * A [MutableLiveData] for events: each value set is delivered once to each observer that is
 * registered when it is set, and is not delivered again when an observer registers later or
 * becomes active again.
 */
class LiveEvent<T> : MutableLiveData<T>() {

    private val wrappers = mutableMapOf<Observer<in T>, PendingObserver<T>>()

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        val wrapper = PendingObserver(observer)
        wrappers[observer] = wrapper
        super.observe(owner, wrapper)
    }

    override fun removeObserver(observer: Observer<in T>) {
        val wrapper = wrappers.remove(observer)
        if (wrapper != null) {
            super.removeObserver(wrapper)
        } else {
            if (observer is PendingObserver<*>) wrappers.values.remove(observer)
            super.removeObserver(observer)
        }
    }

    override fun setValue(value: T?) {
        wrappers.values.forEach { it.pending = true }
        super.setValue(value)
    }

    private class PendingObserver<T>(val observer: Observer<in T>) : Observer<T> {
        var pending = false

        override fun onChanged(value: T) {
            if (pending) {
                pending = false
                observer.onChanged(value)
            }
        }
    }
}
