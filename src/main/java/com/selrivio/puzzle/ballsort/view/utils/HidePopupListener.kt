package com.selrivio.puzzle.ballsort.view.utils

import android.animation.Animator
import android.view.View
import android.view.ViewGroup

/**
 * When the popup has shrunk, the popup root is emptied and hidden, as the non-animated hide does.
 */
class HidePopupListener(private val popupView: ViewGroup) : Animator.AnimatorListener {

    override fun onAnimationEnd(animation: Animator) {
        popupView.removeAllViews()
        popupView.visibility = View.INVISIBLE
    }

    override fun onAnimationStart(animation: Animator) {}

    override fun onAnimationCancel(animation: Animator) {}

    override fun onAnimationRepeat(animation: Animator) {}
}
