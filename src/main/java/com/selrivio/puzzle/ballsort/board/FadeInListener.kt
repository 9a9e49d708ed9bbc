package com.selrivio.puzzle.ballsort.board

import android.animation.Animator

/**
 * Listens to the fade-in of the board after the extra tube is added; the board is already whole,
 * so nothing is left to do.
 */
class FadeInListener : Animator.AnimatorListener {
    override fun onAnimationStart(animation: Animator) {}

    override fun onAnimationEnd(animation: Animator) {}

    override fun onAnimationCancel(animation: Animator) {}

    override fun onAnimationRepeat(animation: Animator) {}
}
