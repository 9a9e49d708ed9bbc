package com.selrivio.puzzle.ballsort.board

import android.animation.Animator
import com.selrivio.puzzle.ballsort.board.GamePlayEvents.GamePlayCallback
import com.selrivio.puzzle.ballsort.model.Ball
import com.selrivio.puzzle.ballsort.model.Tube

/**
 * Ends the lift of an undo: the ball is carried back from the move's destination to its source as
 * an undo swipe.
 */
class ApplyMoveListener(
    private val ball: Ball,
    private val board: BallSortBoard,
    private val toTube: Tube,
    private val fromTube: Tube,
    private val callback: GamePlayCallback
) : Animator.AnimatorListener {

    override fun onAnimationEnd(animation: Animator) {
        board.setAnimating(false)
        board.selectTube(toTube.id, fromTube.id, callback, true)
    }

    override fun onAnimationStart(animation: Animator) {}

    override fun onAnimationCancel(animation: Animator) {}

    override fun onAnimationRepeat(animation: Animator) {}
}
