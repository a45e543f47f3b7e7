package io.parking.core.data

import zd.w_2
import ze.a_2

class TestSchedulerPool : SchedulerPool {
    /**
     * Each slot calls a_2.e() separately at construction.
     */
    private val computation: w_2 = a_2.e()
    private val mainThread: w_2 = a_2.e()
    private val io: w_2 = a_2.e()

    override fun getComputation() = computation

    override fun getMainThread() = mainThread

    override fun getIo() = io
}
