/*
 * Exposes a Retrofit call as LiveData that enqueues it, through OnActiveCallback, when it is first
 * observed.
 */
package io.parking.core.data.api

import androidx.lifecycle.LiveData
import retrofit2.Call
import java.util.concurrent.atomic.AtomicBoolean

class CallLiveData<T> internal constructor(
    private val call: Call<T?>,
    private val adapter: LiveDataCallAdapter<T>
) : LiveData<T?>() {

    var started = AtomicBoolean(false)

    override fun onActive() {
        super.onActive()
        // Only the first activation enqueues, since a Call can run just once.
        if (started.compareAndSet(false, true)) {
            call.enqueue(OnActiveCallback(this, adapter))
        }
    }
}
