/*
 * Supplies SingleCallAdapter for Retrofit methods that return Single<ApiResponse<T>>, taking the
 * body type T from the return type.
 */
package io.parking.core.data.api

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import io.reactivex.Single
import retrofit2.CallAdapter
import retrofit2.Retrofit

class SingleCallAdapterFactory : CallAdapter.Factory() {

    override fun get(returnType: Type, annotations: Array<Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
        // Returning null lets Retrofit try other factories for return types that are not Single.
        if (CallAdapter.Factory.getRawType(returnType) != Single::class.java) return null
        val observableType = CallAdapter.Factory.getParameterUpperBound(0, returnType as ParameterizedType)
        val rawObservableType = CallAdapter.Factory.getRawType(observableType)
        // For Single<ApiResponse<User>>, observableType is ApiResponse<User> and bodyType becomes
        // User; any other wrapper or a raw ApiResponse fails here.
        require(rawObservableType == ApiResponse::class.java) { "type must be a resource" }
        require(observableType is ParameterizedType) { "resource must be parametrized" }
        val bodyType = CallAdapter.Factory.getParameterUpperBound(0, observableType)
        return SingleCallAdapter<Any?>(bodyType)
    }

}
