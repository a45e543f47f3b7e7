package io.parking.core.data.api

import androidx.lifecycle.LiveData
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Posts the body of the call that a [CallLiveData] enqueued, or null when it fails, to that LiveData.
 */
class OnActiveCallback<T>(
    private val liveData: CallLiveData<T>,
    private val adapter: LiveDataCallAdapter<T>
) : Callback<T?> {
    override fun onResponse(call: Call<T?>, response: Response<T?>) = post(response.body())

    override fun onFailure(call: Call<T?>, t: Throwable) = post(null)

    // LiveData.postValue is protected: it is reached the way a subclass would reach it
    private fun post(value: T?) {
        LiveData::class.java.getDeclaredMethod("postValue", Any::class.java)
            .apply { isAccessible = true }
            .invoke(liveData, value)
    }
}
