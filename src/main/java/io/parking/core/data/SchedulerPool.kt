package io.parking.core.data

import io.reactivex.Scheduler

/**
 * The schedulers that the data layer's Rx work runs and is observed on.
 */
interface SchedulerPool {
    fun getComputation(): Scheduler

    fun getMainThread(): Scheduler

    fun getIo(): Scheduler

}
