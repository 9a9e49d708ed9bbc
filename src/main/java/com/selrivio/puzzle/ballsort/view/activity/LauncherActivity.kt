/*
 * A splash screen that fills a progress bar over 1.5 seconds while puzzle data is set up on a
 * background executor, then opens HomeActivity. onCreate starts the setup, and onResume runs a
 * CountDownTimer over whatever time is left. onPause cancels the timer, and elapsedMillis lets the
 * next resume continue from the point where it stopped. When the timer finishes, checkPuzzleSetup
 * polls a preference flag every 500 ms until the flag is set, then starts HomeActivity and closes
 * this screen.
 */
package com.selrivio.puzzle.ballsort.view.activity

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer

import androidx.constraintlayout.widget.ConstraintLayout

import com.selrivio.puzzle.ballsort.R
import com.selrivio.puzzle.ballsort.ViewIds
import com.selrivio.puzzle.ballsort.database.PrefDao
import com.selrivio.puzzle.ballsort.helper.analytics.GoogleAnalytics
import com.selrivio.puzzle.ballsort.user.UserHelper
import com.selrivio.puzzle.ballsort.util.AppExecutors
import com.selrivio.puzzle.ballsort.view.utils.PopupHelper
import com.selrivio.puzzle.ballsort.view.utils.TextProgressBar

class LauncherActivity : ImmersiveActivity() {

    /**
     * Progress is elapsed/15, so the 0–1500 ms range maps onto 0–100.
     */
    private val durationMillis = 1500
    private var progressTimer: CountDownTimer? = null
    private var elapsedMillis: Int = 0
    /**
     * This is set only in onFinish, so once the bar has completed, a later resume never starts a
     * second timer.
     */
    private var timerStarted = false
    private var retryCount = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // When a launcher MAIN intent opens this activity on top of an existing task, the activity
        // closes at once, before it inflates the layout or starts setup.
        if (!isTaskRoot
            && intent.hasCategory(Intent.CATEGORY_LAUNCHER)
            && intent.action != null
            && intent.action!!.startsWith(Intent.ACTION_MAIN)
        ) {
            finish()
            return
        }

        setContentView(R.layout.activity_splash)

        PopupHelper.requestReviewInfo(this)
        // Setup runs off the main thread. Its result is seen only through the preference flag that
        // checkPuzzleSetup reads.
        AppExecutors.cachedExecutor.execute { checkEightPuzzleSetup() }

        onNewIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
    }

    override fun onResume() {
        super.onResume()

        if (!timerStarted) {
            // Example: if the screen is paused at 600 ms elapsed, the next resume runs a 900 ms
            // timer.
            progressTimer = object : CountDownTimer((durationMillis - elapsedMillis).toLong(), 50) {
                override fun onFinish() {
                    findViewById<TextProgressBar>(ViewIds.progressBar).progress = 100
                    elapsedMillis = durationMillis
                    timerStarted = true
                    checkPuzzleSetup()
                }

                override fun onTick(millisUntilFinished: Long) {
                    elapsedMillis = (durationMillis - millisUntilFinished).toInt()
                    // Example: 750 ms left gives 750 ms elapsed and progress 750/15 = 50.
                    findViewById<TextProgressBar>(ViewIds.progressBar).progress = elapsedMillis / 15
                }
            }
            progressTimer?.start()
        }
    }

    override fun onPause() {
        super.onPause()
        // Cancelling leaves timerStarted false, so the next onResume builds a new timer for the
        // remaining time.
        progressTimer?.cancel()
    }

    private fun checkEightPuzzleSetup() {
        // The EIGHT_DONE flag chooses between syncing puzzles down and loading the default
        // puzzles. This runs on the executor thread.
        if (PrefDao.getBoolean(this@LauncherActivity, "PREF_IS_DEFAULT_PUZZLES_SET_EIGHT_DONE")) {
            UserHelper.downSyncPuzzles(false)
        } else {
            UserHelper.loadDefaultPuzzles(this@LauncherActivity)
        }
    }

    /** Re-check puzzle setup state; start HomeActivity when ready, retry otherwise. */
    private fun checkPuzzleSetup() {
        // Readiness is judged by the ONE_DONE flag, not the flag checked during setup. The
        // recovery event is logged only if at least one retry happened first.
        if (PrefDao.getBoolean(this@LauncherActivity, "PREF_IS_DEFAULT_PUZZLES_SET_ONE_DONE")) {
            if (retryCount >= 1) {
                GoogleAnalytics.logEventWithCategory(
                    "PuzzleInserted", "PuzzleInserted_$retryCount", "PuzzleInserted_$retryCount", "PuzzleInserted_$retryCount"
                )
            }
            startActivity(Intent(this@LauncherActivity, HomeActivity::class.java))
            finish()
        } else {
            GoogleAnalytics.logEventWithCategory(
                "PuzzleNotInserted", "PuzzleNotInserted_$retryCount", "PuzzleNotInserted_$retryCount", "PuzzleNotInserted_$retryCount"
            )
            // Each failed check is counted and posted again on the root layout 500 ms later.
            // Checks continue until the flag is set.
            retryCount++

            findViewById<ConstraintLayout>(ViewIds.rootLayout).postDelayed({ checkPuzzleSetup() }, 500)
        }
    }
}
