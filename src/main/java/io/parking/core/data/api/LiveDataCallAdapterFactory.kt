/*
 * Lets a service method return LiveData<ApiResponse<T>>. get checks the declared return type and,
 * when it fits, gives an adapter that wraps the raw call in ApiResponseCall and then in a
 * CallLiveData. ApiResponseCall turns every HTTP result and every enqueued failure into a
 * successful Response that holds an ApiResponse, so failures reach the callback as values and not
 * through onFailure.
 */
package io.parking.core.data.api

import androidx.lifecycle.LiveData
import okhttp3.Request
import okio.Timeout
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * Adapts service calls declared as `LiveData<ApiResponse<T>>`: a [CallLiveData] of the call whose
 * response, or failure, is wrapped in an [ApiResponse].
 */
class LiveDataCallAdapterFactory(private val errorParser: ErrorParser = BasicErrorParser()) : CallAdapter.Factory() {

    /**
     * Returning null for any other raw type lets Retrofit try the next registered factory.
     */
    override fun get(returnType: Type, annotations: Array<Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
        if (getRawType(returnType) != LiveData::class.java) return null
        val observableType = getParameterUpperBound(0, returnType as ParameterizedType)
        // Any other LiveData type, or a raw ApiResponse, throws IllegalArgumentException when
        // Retrofit builds the service method.
        require(getRawType(observableType) == ApiResponse::class.java && observableType is ParameterizedType) {
            "type must be a LiveData of ApiResponse"
        }
        // For LiveData<ApiResponse<Card>>, bodyType is Card, and the converter reads the body as
        // that type.
        val bodyType = getParameterUpperBound(0, observableType)
        return object : CallAdapter<Any?, LiveData<ApiResponse<Any?>?>> {
            override fun responseType(): Type = bodyType

            override fun adapt(call: Call<Any?>): LiveData<ApiResponse<Any?>?> =
                CallLiveData(ApiResponseCall(call, errorParser), LiveDataCallAdapter(observableType))
        }
    }

    /** The call with its outcome, success or not, delivered as a successful [ApiResponse]. */
    private class ApiResponseCall<T>(
        private val delegate: Call<T>,
        private val errorParser: ErrorParser
    ) : Call<ApiResponse<T>?> {
        override fun enqueue(callback: Callback<ApiResponse<T>?>) {
            delegate.enqueue(object : Callback<T> {
                // Error statuses also arrive here, so the ApiResponse is built with the parser for
                // their body.
                override fun onResponse(call: Call<T>, response: Response<T>) =
                    callback.onResponse(this@ApiResponseCall, Response.success(ApiResponse(response, errorParser)))

                // A network failure is also passed on through onResponse, as an ApiResponse of the
                // throwable, and callback.onFailure is never called.
                override fun onFailure(call: Call<T>, t: Throwable) =
                    callback.onResponse(this@ApiResponseCall, Response.success(ApiResponse(t)))
            })
        }

        /**
         * Unlike enqueue, execute lets an IOException from the delegate propagate to the caller.
         */
        override fun execute(): Response<ApiResponse<T>?> = Response.success(ApiResponse(delegate.execute(), errorParser))
        override fun isExecuted() = delegate.isExecuted
        override fun cancel() = delegate.cancel()
        override fun isCanceled() = delegate.isCanceled
        /**
         * The clone keeps the parser, so the copy wraps responses the same way.
         */
        override fun clone(): Call<ApiResponse<T>?> = ApiResponseCall(delegate.clone(), errorParser)
        override fun request(): Request = delegate.request()
        override fun timeout(): Timeout = delegate.timeout()
    }
}
