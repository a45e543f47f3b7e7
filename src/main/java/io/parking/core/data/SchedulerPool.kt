package io.parking.core.data

import io.reactivex.Scheduler

/**
 * Scheduler source implemented here by TestSchedulerPool.
 */
interface SchedulerPool {
    fun getComputation(): Scheduler

    fun getMainThread(): Scheduler

    fun getIo(): Scheduler

}
