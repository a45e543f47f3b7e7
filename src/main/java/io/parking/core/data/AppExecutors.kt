package io.parking.core.data

import java.util.concurrent.Executor

/**
 * The executors that resources run their work on: one for disk work and the main thread.
 */
class AppExecutors(private val diskIO: Executor, private val mainThread: Executor) {
    fun diskIO(): Executor = diskIO

    fun mainThread(): Executor = mainThread
}
