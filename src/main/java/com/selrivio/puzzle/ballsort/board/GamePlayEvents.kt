/*
 * Declares the board contract a game screen drives. Callers read state through it, such as the
 * last move, result, move count, selected tube and the busy, animating and locked flags, and issue
 * hints, moves, undo checks and paused-game saves. Move operations report that they have finished
 * through GamePlayCallback.onComplete. The Factory companion returns the one shown implementation,
 * BallSortBoard, typed as this interface.
 */
package com.selrivio.puzzle.ballsort.board

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import com.selrivio.puzzle.ballsort.model.DifficultyLevel
import com.selrivio.puzzle.ballsort.model.GameResult
import com.selrivio.puzzle.ballsort.model.Move
import com.selrivio.puzzle.ballsort.model.PausedGame
import com.selrivio.puzzle.ballsort.model.Puzzle
import com.selrivio.puzzle.ballsort.model.Tube

interface GamePlayEvents {
    fun lastMove(): Move?
    fun gameResult(): GameResult
    fun isAnimating(): Boolean
    fun isLocked(): Boolean
    fun moveCount(): Int
    fun isBusy(): Boolean
    fun difficulty(): DifficultyLevel
    fun selectedTube(): Int
    fun setSelectedTube(tubeIndex: Int)
    fun isHintEnabled(): Boolean
    fun getNextPuzzleId(): String?

    interface GamePlayCallback {
        fun onComplete()
    }

    fun loadPuzzle(puzzle: Puzzle)
    fun showHint()
    fun tubeIndexAt(x: Float, y: Float): Int
    fun moveSelectedTo(tubeIndex: Int)
    /**
     * step defaults to 0 and isUndoRequest to false when not given.
     */
    fun moveBallTo(tubeId: Int, callback: GamePlayCallback, step: Int = 0)
    /**
     * isUndoRequest defaults to false, so ordinary callers pass only the two tube ids and the
     * callback.
     */
    fun selectTube(fromTubeId: Int, toTubeId: Int, callback: GamePlayCallback, isUndoRequest: Boolean = false)
    fun applyMove(move: Move, callback: GamePlayCallback)
    fun canUndo(): Boolean
    /**
     * isLevelComplete defaults to false when the caller omits it.
     */
    fun savePausedGame(context: Context, isLevelComplete: Boolean = false)
    fun tubeAt(index: Int): Tube

    companion object Factory {
        /**
         * Hands its four arguments unchanged to the BallSortBoard constructor; game may be null.
         */
        fun createBoard(
            activity: Activity,
            rootView: ViewGroup,
            puzzle: Puzzle,
            game: PausedGame?,
        ): GamePlayEvents {
            return BallSortBoard(activity, rootView, puzzle, game)
        }
    }
}
