/*
 * Runs a network-only fetch and publishes it through the inherited `result` LiveData. Construction
 * sets up retries, posts loading and subscribes to the LiveData returned by createCall. A
 * successful response is passed to saveCallResult on the disk executor, then posted as success on
 * the main executor; if saving throws, an error with code 500 is posted instead. An unsuccessful
 * response goes to handleRequestRetry with two callbacks: one posts the error and reports it to
 * onFetchFailed, the other calls logEvent. onRetryCalled reruns the fetch with the retry counter.
 */
package io.parking.core.data

import android.content.Context
import androidx.lifecycle.LiveData
import io.parking.core.data.api.ApiResponse
import timber.log.Timber

/**
 * A generic class that provides a resource loaded from the network, optionally saving the
 * received result before it is published.
 */
abstract class NetworkUnboundResource<ResultType>(
    private val appExecutors: AppExecutors,
    private val context: Context? = null
) : BaseNetworkResource<ResultType>() {

    /**
     * Fetching starts during construction, so createCall is invoked at that point.
     */
    init {
        setup(true)
    }

    private fun fetchFromNetwork(retryCounter: Int) {
        val apiResponse = createCall()
        // The source is removed on its first emission, so each call is handled once and a retry's
        // new call is not added alongside it.
        result.addSource(apiResponse) { response ->
            result.removeSource(apiResponse)
            if (response != null) {
                val body = processResponse(response)
                // Per ApiResponse, codes 200 to 300 inclusive count as successful.
                if (response.isSuccessful) {
                    // Saving runs off the main thread, and the success value is posted only after
                    // saveCallResult returns.
                    appExecutors.diskIO().execute {
                        // A null body skips saving but is still posted as success with null data.
                        if (body != null) {
                            try {
                                saveCallResult(body)
                            } catch (e: Exception) {
                                Timber.e("NetworkUnboundResource error in fetchFromNetwork.\n Code: ${response.code} \n ErrorMessage: ${e.message} \n Body: ${response.body}")
                                val error: Resource<ResultType> =
                                    Resource.error(
                                        e.message,
                                        body,
                                        Resource.Error(errorCode = 500)
                                    )
                                // The error is published on the main thread first, so
                                // onFetchFailed receives the error read back from `result`.
                                appExecutors.mainThread().execute {
                                    setValue(error)
                                    result.value?.error?.let {
                                        appExecutors.diskIO().execute {
                                            onFetchFailed(it)
                                        }
                                    }
                                }
                                // Ends the disk task here so the success post below does not
                                // follow the error.
                                return@execute
                            }
                        }
                        appExecutors.mainThread().execute {
                            setValue(Resource.success(body))
                        }
                    }

                } else {
                    // isServerError is true for codes 500 to 600, which handleRequestRetry
                    // receives along with the counter.
                    handleRequestRetry(retryCounter, response.isServerError, {
                        setValue(
                            Resource.error(
                                response.errorMessage!!,
                                body,
                                Resource.Error(errorCode = response.code)
                            )
                        )
                        result.value?.error?.let {
                            appExecutors.diskIO().execute {
                                onFetchFailed(it)
                            }
                        }
                    }, {
                        logEvent(context)
                    })
                }
            }
        }
    }

    private fun processResponse(response: ApiResponse<ResultType>): ResultType? = response.body

    /**
     * Retry calls pass false, so setupRetryMechanism runs only on the first setup, while every
     * setup resets to loading and fetches again.
     */
    private fun setup(setupRetry: Boolean, retryCounter: Int = 0) {
        if (setupRetry) setupRetryMechanism()
        result.value = Resource.loading(null)
        fetchFromNetwork(retryCounter)
    }

    override fun onRetryCalled(retryCounter: Int) {
        setup(false, retryCounter)
    }

    abstract fun createCall(): LiveData<ApiResponse<ResultType>>

    /**
     * A no-op by default, so a subclass that does not override it publishes the body without
     * storing it.
     */
    open fun saveCallResult(item: ResultType) {}
}
