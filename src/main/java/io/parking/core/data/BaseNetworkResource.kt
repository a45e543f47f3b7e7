package io.parking.core.data

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import timber.log.Timber

/**
 * The result holder of a network resource, with its retry of server errors.
 */
abstract class BaseNetworkResource<ResultType> {

    protected val result = MediatorLiveData<Resource<ResultType>>()

    private var retryHandler: Handler? = null

    protected fun setValue(newValue: Resource<ResultType>) {
        if (result.value != newValue) result.value = newValue
    }

    /** Called with the error of a failed fetch, on the disk executor. */
    protected open fun onFetchFailed(error: Resource.Error) {}

    /** Fetches again; [retryCounter] counts the retries made so far. */
    protected abstract fun onRetryCalled(retryCounter: Int)

    protected fun setupRetryMechanism() {
        retryHandler = Handler(Looper.getMainLooper())
    }

    /**
     * A server error is fetched again, up to [MAX_RETRIES] times and later each time; any other failure,
     * and the last server error, runs [onFailure] and [onLog].
     */
    protected fun handleRequestRetry(retryCounter: Int, isServerError: Boolean, onFailure: () -> Unit, onLog: () -> Unit) {
        val handler = retryHandler
        if (isServerError && retryCounter < MAX_RETRIES && handler != null) {
            handler.postDelayed({ onRetryCalled(retryCounter + 1) }, RETRY_DELAY_MILLIS * (retryCounter + 1))
        } else {
            onFailure()
            onLog()
        }
    }

    protected fun logEvent(context: Context?) {
        Timber.w("${javaClass.name} failed: ${result.value?.message} (${context?.packageName})")
    }

    fun asLiveData(): LiveData<Resource<ResultType>> = result

    companion object {
        const val MAX_RETRIES = 2
        const val RETRY_DELAY_MILLIS = 1000L
    }
}
