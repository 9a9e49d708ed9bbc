package com.selrivio.puzzle.ballsort.board

import android.animation.Animator
import com.selrivio.puzzle.ballsort.board.GamePlayEvents.GamePlayCallback
import com.selrivio.puzzle.ballsort.model.Ball
import com.selrivio.puzzle.ballsort.model.Tube

/**
 * Ends a swipe: the ball has reached the top of the destination, so it moves from fromTube to
 * toTube (an undo puts it back without the colour rule) and is dropped there once the board is
 * ready.
 */
class SwipeEndListener(
    private val isUndoRequest: Boolean,
    private val toTube: Tube,
    private val fromTube: Tube,
    private val board: BallSortBoard,
    private val ball: Ball,
    private val toTubeId: Int,
    private val callback: GamePlayCallback
) : Animator.AnimatorListener {

    override fun onAnimationEnd(animation: Animator) {
        fromTube.popBall()
        if (isUndoRequest) toTube.pushBallOnUndo(ball) else toTube.pushBall(ball)
        board.selectTubeWhenReady(toTubeId, callback)
    }

    override fun onAnimationStart(animation: Animator) {}

    override fun onAnimationCancel(animation: Animator) {}

    override fun onAnimationRepeat(animation: Animator) {}
}
