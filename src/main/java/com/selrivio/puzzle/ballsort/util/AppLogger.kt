/*
 * Sends error reports both to Crashlytics and to the device error log, while plain messages are
 * dropped.
 */
package com.selrivio.puzzle.ballsort.util

import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics

object AppLogger {
    fun logMessage(tag: String?, message: String) {
        // Plain messages are not logged.
    }

    fun logError(tag: String, e: Exception) {
        FirebaseCrashlytics.getInstance().recordException(e)
        Log.e(tag, "", e)
    }
}
