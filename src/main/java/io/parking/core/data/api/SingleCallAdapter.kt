package io.parking.core.data.api

import java.lang.reflect.Type
import java.util.concurrent.atomic.AtomicBoolean
import io.reactivex.Single
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Callback
import retrofit2.Response

/**
 *  A Retrofit adapter that converts the Call into a Single of ApiResponse.
 *  Automatically catches the response allowing for more granular error handling
 */
class SingleCallAdapter<R>(
        private val responseType: Type,
        private val errorParser: ErrorParser = BasicErrorParser()) : CallAdapter<R, Single<ApiResponse<R>>> {

    override fun responseType(): Type = responseType

    override fun adapt(call: Call<R>): Single<ApiResponse<R>> {
        // Shared across subscriptions so the call itself is only enqueued once; each later
        // subscription (a retry) enqueues a fresh copy of it, as a call runs only once
        val originalCallUsed = AtomicBoolean(false)
        return Single.create { single ->
            (if (originalCallUsed.compareAndSet(false, true)) call else call.clone()).enqueue(object : Callback<R> {

                override fun onFailure(call: Call<R>, t: Throwable) {
                    single.onError(t)
                }

                // Every HTTP response, error status codes included, succeeds wrapped in
                // ApiResponse; only transport failures reach onError.
                override fun onResponse(call: Call<R>, response: Response<R>) {
                    single.onSuccess(ApiResponse(response, errorParser))
                }
            })
        }
    }
}
