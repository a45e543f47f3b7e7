/*
 * Hands out trampoline schedulers for computation, main thread and io, so Rx work scheduled
 * through this pool runs on the calling thread in queue order.
 */
package io.parking.core.data

import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers

class TestSchedulerPool : SchedulerPool {
    /**
     * Each slot calls Schedulers.trampoline() separately at construction.
     */
    private val computation: Scheduler = Schedulers.trampoline()
    private val mainThread: Scheduler = Schedulers.trampoline()
    private val io: Scheduler = Schedulers.trampoline()

    override fun getComputation() = computation

    override fun getMainThread() = mainThread

    override fun getIo() = io
}
