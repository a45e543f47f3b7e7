package io.parking.core.data.api

import androidx.lifecycle.LiveData
import retrofit2.Call
import retrofit2.CallAdapter
import java.lang.reflect.Type

/**
 * A Retrofit adapter that converts the Call into a LiveData of its body, enqueued when first observed.
 */
class LiveDataCallAdapter<T>(private val responseType: Type) : CallAdapter<T?, LiveData<T?>> {
    override fun responseType(): Type = responseType

    override fun adapt(call: Call<T?>): LiveData<T?> = CallLiveData(call, this)
}
