/*
 * Keeps a portrait activity in sticky immersive mode: the navigation bar is hidden when the window
 * gains focus, and it is hidden again 3 seconds after the system UI reports itself visible.
 * hideScheduled ensures that only one delayed hide is pending at a time.
 */
package com.selrivio.puzzle.ballsort.view.activity

import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity

abstract class ImmersiveActivity : AppCompatActivity() {
    private var hideScheduled = false
    /**
     * Ensures that the first focus gain always hides the UI, even if a hide is already scheduled.
     */
    private var firstFocusPending = true

    @Suppress("DEPRECATION")
    private fun hideSystemUi() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
        // Clearing the flag here allows the next visibility change to schedule another hide.
        hideScheduled = false
    }

    private fun onSystemUiChanged(decorView: View, visibility: Int) {
        // The FULLSCREEN bit is clear in the reported visibility, and no hide is pending yet.
        if ((visibility and View.SYSTEM_UI_FLAG_FULLSCREEN) == 0 && !hideScheduled) {
            hideScheduled = true
            decorView.postDelayed({ hideSystemUi() }, 3000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Orientation is requested before super.onCreate so that the window starts in portrait.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val decorView = window.decorView
            decorView.setOnSystemUiVisibilityChangeListener { visibility ->
                onSystemUiChanged(decorView, visibility)
            }
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Later focus gains hide the UI only when no delayed hide is pending, so the two paths do
        // not both hide.
        if (hasFocus && (firstFocusPending || !hideScheduled)) {
            firstFocusPending = false
            hideSystemUi()
        }
    }
}
