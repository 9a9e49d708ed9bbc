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

/**
 * The board contract the game screen drives: state queries, tube selection, moves, undo and saving
 * a paused game.
 */
interface GamePlayEvents {
    val lastMove: Move
    val gameResult: GameResult
    val isAnimating: Boolean
    val isPaused: Boolean
    val moveCount: Int
    val puzzleId: String
    val isSolved: Boolean
    val isSoundEnabled: Boolean
    val difficultyLevel: DifficultyLevel
    val selectedTube: Int
    fun highlightTube(tubeIndex: Int)

    /**
     * Passed to moves so the caller learns when the move has finished.
     */
    interface GamePlayCallback {
        fun onComplete()
    }

    fun loadPuzzle(puzzle: Puzzle)
    fun undoMove()
    fun getTubeIndexAt(x: Float, y: Float): Int
    fun selectTube(tubeIndex: Int)
    /**
     * ballIndex defaults to 0 and animate to false when not given.
     */
    fun dropBall(tubeId: Int, callback: GamePlayCallback, ballIndex: Int = 0)
    fun swipeBall(fromTubeId: Int, toTubeId: Int, callback: GamePlayCallback, animate: Boolean = false)
    fun applyMove(move: Move, callback: GamePlayCallback)
    fun canUndo(): Boolean
    fun savePausedGame(context: Context, withDraw: Boolean = false)
    fun getTube(index: Int): Tube

    companion object Factory {
        /**
         * Always returns a BallSortBoard. game may be null.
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
