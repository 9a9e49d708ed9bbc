package com.selrivio.puzzle.ballsort.view.utils

import android.content.Context
import android.util.DisplayMetrics
import android.view.View
import android.view.animation.AnimationUtils
import com.selrivio.puzzle.ballsort.R
import com.selrivio.puzzle.ballsort.model.Callback

object ClickHandler {

    /**
     * The callback runs when the bounce ends. The listener calls it unconditionally, so it must be
     * non-null.
     */
    fun animateBounce(button: View, context: Context, callback: Callback?) {
        val animation = AnimationUtils.loadAnimation(context, R.anim.bounce)
        animation.setAnimationListener(CallbackAnimationListener(animation, callback))
        button.startAnimation(animation)
    }

    fun getDensityBucket(context: Context): String {
        val densityDpi = context.resources.displayMetrics.densityDpi
        // Only three buckets: up to DENSITY_HIGH gives "hdpi", and up to DENSITY_XXHIGH, xhigh
        // included, gives "xxhdpi".
        return when {
            densityDpi <= DisplayMetrics.DENSITY_HIGH -> "hdpi"
            densityDpi <= DisplayMetrics.DENSITY_XXHIGH -> "xxhdpi"
            else -> "xxxhdpi"
        }
    }
}
