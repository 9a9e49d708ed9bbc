/*
 * Callback pair for reporting whether a sync ended in success or failure.
 */
package com.selrivio.puzzle.ballsort.model

interface SyncCallback {
    fun success()
    fun failure()
}
