package com.selrivio.puzzle.ballsort.board

import android.animation.Animator
import com.selrivio.puzzle.ballsort.board.GamePlayEvents.GamePlayCallback
import com.selrivio.puzzle.ballsort.model.GameResult
import com.selrivio.puzzle.ballsort.model.SoundType
import com.selrivio.puzzle.ballsort.model.Tube
import com.selrivio.puzzle.ballsort.util.SoundPlayer

/**
 * Runs the bounce steps of a drop, 0 to 6, then ends the drop. A tube that is now full of one
 * colour is celebrated, and when every tube is solved the puzzle is won and recorded.
 */
class DropBallListener(
    private val step: Int,
    private val toTube: Tube,
    private val board: BallSortBoard,
    private val callback: GamePlayCallback,
    private val tubeId: Int
) : Animator.AnimatorListener {

    override fun onAnimationEnd(animation: Animator) {
        if (step < LAST_STEP) {
            board.moveBallTo(tubeId, callback, step + 1)
            return
        }
        board.setSelecting(false)
        board.setSelectedTubeId(-1)
        if (toTube.isFull() && toTube.isHomogenous()) {
            val tubeView = toTube.tubeView!!
            toTube.addCelebration(
                board.createCelebrationView(), board.foregroundView,
                tubeView.layoutParams.width.toDouble(), tubeView.layoutParams.height.toDouble()
            )
            SoundPlayer.playIfEnabled(board.getActivity(), SoundType.TUBE_FILL)
        }
        if (board.isSolved()) {
            board.setGameResult(GameResult.WON)
            board.recordGameResult()
        }
        callback.onComplete()
    }

    override fun onAnimationStart(animation: Animator) {}

    override fun onAnimationCancel(animation: Animator) {}

    override fun onAnimationRepeat(animation: Animator) {}

    companion object {
        private const val LAST_STEP = 6
    }
}
