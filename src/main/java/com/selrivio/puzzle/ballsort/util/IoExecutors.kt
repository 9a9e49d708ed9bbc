package com.selrivio.puzzle.ballsort.util

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Global executor pools for the whole application.
 */
object IoExecutors {

    private val poolSize = Runtime.getRuntime().availableProcessors()

    val ioExecutor: Executor = Executors.newFixedThreadPool(poolSize)

    /**
     * [Executor] that runs a task on the main thread.
     */
    private val mainExecutor: Executor = MainThreadExecutor()

    private class MainThreadExecutor : Executor {

        private val handler = Handler(Looper.getMainLooper())

        override fun execute(command: Runnable) {
            handler.post(command)
        }
    }

}
