package com.selrivio.puzzle.ballsort.util

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Global executor pools for the whole application.
 */
object AppExecutors {

    /**
     * [Executor] that runs a task on the main thread.
     */
    val mainExecutor: Executor = MainThreadExecutor()

    /**
     * Should be used for doing anything on the background.
     *
     * Threads will be created as required, cached when available and disposed when not used for 60 seconds.
     */
    val cachedExecutor: ExecutorService = Executors.newCachedThreadPool()


    private class MainThreadExecutor : Executor {

        private val handler = Handler(Looper.getMainLooper())

        override fun execute(command: Runnable) {
            handler.post(command)
        }
    }

}
