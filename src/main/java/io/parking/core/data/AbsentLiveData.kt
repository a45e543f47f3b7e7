package io.parking.core.data

import androidx.lifecycle.LiveData

/**
 * A LiveData that holds null and never loads anything.
 */
class AbsentLiveData<T> private constructor() : LiveData<T>() {
    init {
        postValue(null)
    }

    companion object {
        fun <T> create(): LiveData<T> = AbsentLiveData()
    }
}
