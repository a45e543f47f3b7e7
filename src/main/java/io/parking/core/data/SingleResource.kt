package io.parking.core.data

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import io.parking.core.data.api.ApiResponse
import io.reactivex.Single

/**
 * Runs a call of a parking data service and publishes it as a [Resource]: LOADING first, then
 * SUCCESS with the body, or ERROR with the server's message and the HTTP code.
 */
fun <T> Single<ApiResponse<T>>.asResource(): LiveData<Resource<T>> {
    val result = MutableLiveData<Resource<T>>()
    result.postValue(Resource.loading(null))
    subscribe({ response ->
        result.postValue(
            if (response.isSuccessful) Resource.success(response.body)
            else Resource.error(response.errorMessage, null, Resource.Error(response.code))
        )
    }, { e ->
        result.postValue(Resource.error(e.message, null, Resource.Error(500)))
    })
    return result
}
