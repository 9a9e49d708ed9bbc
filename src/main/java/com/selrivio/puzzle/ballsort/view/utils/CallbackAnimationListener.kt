package com.selrivio.puzzle.ballsort.view.utils

import android.view.animation.Animation
import com.selrivio.puzzle.ballsort.model.Callback

class CallbackAnimationListener(private val animation: Animation, private val callback: Callback?) :
    Animation.AnimationListener {

    override fun onAnimationStart(animation: Animation) {}

    override fun onAnimationRepeat(animation: Animation) {}

    override fun onAnimationEnd(animation: Animation) {
        // Detaching keeps the Animation from holding this listener and its callback after it ends.
        this.animation.setAnimationListener(null)
        // Fails if callback is null.
        callback!!.call()
    }

}
