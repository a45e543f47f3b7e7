package io.parking.core.data

import zd.w_2

/**
 * Scheduler source implemented here by TestSchedulerPool.
 */
interface SchedulerPool {
    fun getComputation(): w_2

    fun getMainThread(): w_2

    fun getIo(): w_2

}
