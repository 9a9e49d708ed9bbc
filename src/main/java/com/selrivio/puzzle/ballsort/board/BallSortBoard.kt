/*
 * Builds and runs a ball-sort board. It turns a puzzle's tube lists of ball ids, or a paused
 * game's, into Tube and Ball views on a FrameLayout, then animates balls moving between tubes.
 * layoutBoard sizes tubes and balls from the board's width, height and tube count, and
 * calculateTubeStartPoint then places each tube in one or two rows, so both must see the same
 * count before any views are added. A move flows from selectTube (the ball flies above the target)
 * through selectTubeWhenReady to moveBallTo (the ball bounces down in steps), while applyMove
 * lifts a ball and pops the last recorded move. The moving, selecting and animating flags and
 * selectedTubeId gate touches in tubeIndexAt, and savePausedGame and recordGameResult persist the
 * board and the statistics.
 */
package com.selrivio.puzzle.ballsort.board

import android.animation.Animator
import android.app.Activity
import android.content.Context
import android.graphics.Point
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.BounceInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout

import com.selrivio.puzzle.ballsort.R
import com.selrivio.puzzle.ballsort.ViewIds
import com.selrivio.puzzle.ballsort.database.PrefDao
import com.selrivio.puzzle.ballsort.database.PuzzleRepository
import com.selrivio.puzzle.ballsort.board.GamePlayEvents.GamePlayCallback
import com.selrivio.puzzle.ballsort.model.Ball
import com.selrivio.puzzle.ballsort.model.DifficultyLevel
import com.selrivio.puzzle.ballsort.model.GameResult
import com.selrivio.puzzle.ballsort.model.Move
import com.selrivio.puzzle.ballsort.model.PausedGame
import com.selrivio.puzzle.ballsort.model.Puzzle
import com.selrivio.puzzle.ballsort.model.SoundType
import com.selrivio.puzzle.ballsort.model.Tube
import com.selrivio.puzzle.ballsort.util.SoundPlayer

import kotlin.math.abs
import kotlin.math.sqrt

/**
 * When game is non-null and holds non-empty data, its tube lists and move history replace the
 * puzzle's starting layout.
 */
class BallSortBoard(private val activity: Activity, rootView: ViewGroup, private var puzzle: Puzzle, game: PausedGame?) : GamePlayEvents {

    /**
     * Tube and ball views live here. foregroundView holds the celebration overlay above them and
     * is internal so listeners can reach it.
     */
    private val boardView: ViewGroup = rootView.findViewById<FrameLayout>(ViewIds.boardView)
    internal val foregroundView: ViewGroup = rootView.findViewById<FrameLayout>(ViewIds.boardForegroundView)
    /**
     * List index, Tube.id and the tube ids used by every method are the same 0-based number.
     * calculateTubeStartPoint alone takes id + 1.
     */
    private var tubes: ArrayList<Tube> = ArrayList()

    private var moveHistory: ArrayList<Move> = ArrayList()

    /**
     * Decremented by applyMove and incremented by selectTube, including for undo requests.
     */
    private var moveCount = 0
    private var puzzleNum = 0
    private var animating = false
    /**
     * Set by selectTube and cleared by selectTubeWhenReady. isBusy reads it, and while it is true
     * tubeIndexAt ignores touches.
     */
    private var moving = false
    /**
     * Set by moveBallTo and reported by isAnimating. selectTubeWhenReady keeps polling while it is
     * true.
     */
    private var selecting = false
    /**
     * The tube currently receiving a dropped ball. It is separate from pendingTubeId, which
     * setSelectedTube and selectedTube use.
     */
    private var selectedTubeId = -1

    // Tube to highlight; -1 for none.
    private var pendingTubeId = -1

    /**
     * Anything other than IN_PROCESS makes tubeIndexAt reject every touch.
     */
    private var gameResult: GameResult = GameResult.IN_PROCESS
    private var nextPuzzleId: String? = null
    /**
     * Ensures recordGameResult updates statistics at most once per puzzle. loadPuzzle clears it.
     */
    private var finished = false

    /**
     * Pixel sizes derived by layoutBoard. They are only meaningful after it has run for the
     * current tube count.
     */
    private var tubeHeight = 0.0
    private var tubeWidth = 0.0
    private var ballSpacingY = 0.0
    private var ballPaddingX = 0.0
    private var ballHeight = 0.0
    private var ballTopOffset = 0.0
    private var tubeBottomOffset = 0.0

    // Resting y of the top row; the second row sits tubeHeight + rowGap below it.
    private var rowTopY = 0.0
    /**
     * Equal to 1.2 ball heights, computed in layoutBoard.
     */
    private var rowGap = 0.0

    // Horizontal inset from the board edges.
    private var edgePadding = 0.0f
    /**
     * Used only to size tubeWidth in layoutBoard. calculateTubeStartPoint derives its own spacing
     * from the leftover width.
     */
    private val tubeGap: Float  // gap between adjacent tubes used when sizing them

    /**
     * Kept so that createCelebrationView can detach the previous overlay before inflating a new
     * one.
     */
    private var celebrationView: View? = null

    /**
     * Sizes come from boardView's current width and height, so they are only meaningful if the
     * board has already been measured when this object is built.
     */
    init {
        edgePadding =
            activity.resources.getDimension(R.dimen.padding_8)
        tubeGap =
            activity.resources.getDimension(R.dimen.padding_10)

        gameResult = GameResult.IN_PROCESS

        var tubeArray = puzzle.data
        moveHistory = ArrayList()
        // An empty saved board, such as the one savePausedGame writes on level completion, falls
        // back to the puzzle's own layout.
        if (game != null && game.data != null && game.data!!.isNotEmpty()) {
            tubeArray = game.data!!
            moveHistory = game.moveHistory
        }

        // Must run before calculateTubeStartPoint, which reads tubeWidth, tubeHeight, rowTopY and
        // rowGap.
        layoutBoard(tubeArray.size)

        tubeArray.forEachIndexed { i, ballsInTube ->
            val tubeId = i + 1

            val tube = Tube(id = i, balls = ArrayList())
            tube.startPoint = calculateTubeStartPoint(tubeId, tubeArray.size)
            tube.addTubeWithView(createTubeView(), boardView, tubeWidth, tubeHeight)
            tubes.add(tube)

            // j also counts skipped -1 slots. The value passed to calculateBallStartPoint is
            // therefore the slot index, not the number of balls added so far.
            ballsInTube.forEachIndexed { j, ballId ->
                if (ballId != -1) {
                    val ball: Ball
                    // Ids of 50 and above are masked balls with 50 subtracted, so 53 becomes
                    // Ball(3, masked). savePausedGame adds the 50 back.
                    if (ballId >= 50) {
                        ball = Ball(ballId - 50, true)  // masked ball
                    } else {
                        ball = Ball(ballId, false)      // unmasked ball
                    }
                    ball.addBallWithView(
                        createBallView(ball), boardView, ballHeight,
                        tube.calculateBallStartPoint(j, ballHeight, ballPaddingX, ballTopOffset, ballSpacingY)
                    )
                    tube.balls.add(ball)
                }
            }
        }

        // puzzleNum feeds getPuzzleNum. nextPuzzleId feeds recordGameResult and savePausedGame.
        val data = PuzzleRepository.getDisplayData(puzzle)
        setPuzzleNum(data.puzzleNum)
        setTotalPuzzles(data.totalPuzzles)
        setNextPuzzleId(data.nextPuzzleId)
        setPreviousPuzzleId(data.previousPuzzleId)
    }

    private fun createTubeView(): View {
        // Inflated without attaching. addTubeWithView receives boardView along with the view.
        return activity.layoutInflater.inflate(R.layout.tube_view, boardView, false)
    }

    private fun createBallView(ball: Ball): View {
        val ballView =
            activity.layoutInflater.inflate(R.layout.ball_view, boardView, false)
        // Each ball gets its own drawable, taken from getImageById(true).
        ballView.background = activity.resources.getDrawable(ball.getImageById(true))
        return ballView
    }

    // Top-left corner of the tube at the 1-based position for the given tube count.
    private fun calculateTubeStartPoint(position: Int, tubeCount: Int): Point {
        val boardHeight = boardView.height
        val boardWidth = boardView.width

        return when (tubeCount) {
            // One row with n + 1 equal gaps, centered vertically. For width 1000, tubeWidth 100
            // and 4 tubes, the gap is (1000 - 400) / 5 = 120, so position 2 gets x = 120 * 2 + 100
            // = 340.
            2, 3, 4 -> {
                Point(((boardWidth - tubeWidth * tubeCount) / (tubeCount - 1 + 2) * position + tubeWidth * (position - 1)).toInt(), ((boardHeight - tubeHeight) / 2).toInt())
            }
            // One row with edgePadding at both ends and the rest split into four gaps. For width
            // 1000, tubeWidth 150 and padding 20, the gap is (1000 - 750 - 40) / 4 = 52.5, so
            // position 2 gets x = 20 + 202.5, which truncates to 222.
            5 -> {
                Point((edgePadding + (tubeWidth + (boardWidth - tubeWidth * tubeCount - 2 * edgePadding) / 4) * (position - 1)).toInt(), ((boardHeight - tubeHeight) / 2).toInt())
            }
            6 -> {
                // Two rows of three.
                val left = (boardWidth - tubeWidth * 3.0) / 4.0
                if (position <= 3) {
                    Point((left * position + tubeWidth * (position - 1)).toInt(), rowTopY.toInt())
                } else {
                    Point((left * (position - 3) + tubeWidth * (position - 4)).toInt(), (rowTopY + tubeHeight + rowGap).toInt())
                }
            }
            // Four centered tubes on top and three centered below, each row with its own equal
            // gaps and no edgePadding.
            7 -> {
                if (position <= 4) {
                    Point(((boardWidth - tubeWidth * 4.0) / 5.0 * position + tubeWidth * (position - 1)).toInt(), rowTopY.toInt())
                } else {
                    val left = (boardWidth - tubeWidth * 3.0) / 4.0
                    Point((left * (position - 4) + tubeWidth * (position - 5)).toInt(), (rowTopY + tubeHeight + rowGap).toInt())
                }
            }
            8 -> {
                val left = (boardWidth - tubeWidth * 4.0) / 5.0
                if (position <= 4) {
                    Point((left * position + tubeWidth * (position - 1)).toInt(), rowTopY.toInt())
                } else {
                    Point((left * (position - 4) + tubeWidth * (position - 5)).toInt(), (rowTopY + tubeHeight + rowGap).toInt())
                }
            }
            // For odd counts from 9 up, the top row takes the extra tube using edge-padded
            // spacing, and the shorter bottom row is centered with equal gaps and no padding.
            // Cases 11, 13, 15 and 17 repeat this with wider rows.
            9 -> {
                if (position <= 5) {
                    Point((edgePadding + (tubeWidth + (boardWidth - tubeWidth * 5.0 - 2 * edgePadding) / 4) * (position - 1)).toInt(), rowTopY.toInt())
                } else {
                    Point(((boardWidth - tubeWidth * 4.0) / 5.0 * (position - 5) + tubeWidth * (position - 6)).toInt(), (rowTopY + tubeHeight + rowGap).toInt())
                }
            }
            10 -> {
                // For even counts from 10 up, both rows use the same edge-padded spacing, so the
                // bottom tubes sit directly under the top ones.
                val left = (boardWidth - tubeWidth * 5.0 - 2 * edgePadding) / 4
                if (position <= 5) {
                    Point((edgePadding + (position - 1) * (tubeWidth + left)).toInt(), rowTopY.toInt())
                } else {
                    Point((edgePadding + (position - 6) * (tubeWidth + left)).toInt(), (rowTopY + tubeHeight + rowGap).toInt())
                }
            }
            11 -> {
                if (position <= 6) {
                    Point((edgePadding + (tubeWidth + (boardWidth - tubeWidth * 6.0 - 2 * edgePadding) / 5) * (position - 1)).toInt(), rowTopY.toInt())
                } else {
                    Point(((boardWidth - tubeWidth * 5.0) / 6.0 * (position - 6) + tubeWidth * (position - 7)).toInt(), (rowTopY + tubeHeight + rowGap).toInt())
                }
            }
            12 -> {
                val left = (boardWidth - tubeWidth * 6.0 - 2 * edgePadding) / 5
                if (position <= 6) {
                    Point((edgePadding + (position - 1) * (tubeWidth + left)).toInt(), rowTopY.toInt())
                } else {
                    Point((edgePadding + (position - 7) * (tubeWidth + left)).toInt(), (rowTopY + tubeHeight + rowGap).toInt())
                }
            }
            13 -> {
                if (position <= 7) {
                    Point((edgePadding + (tubeWidth + (boardWidth - tubeWidth * 7.0 - 2 * edgePadding) / 6) * (position - 1)).toInt(), rowTopY.toInt())
                } else {
                    Point(((boardWidth - tubeWidth * 6.0) / 7.0 * (position - 7) + tubeWidth * (position - 8)).toInt(), (rowTopY + tubeHeight + rowGap).toInt())
                }
            }
            14 -> {
                val left = (boardWidth - tubeWidth * 7.0 - 2 * edgePadding) / 6
                if (position <= 7) {
                    Point((edgePadding + (position - 1) * (tubeWidth + left)).toInt(), rowTopY.toInt())
                } else {
                    Point((edgePadding + (position - 8) * (tubeWidth + left)).toInt(), (rowTopY + tubeHeight + rowGap).toInt())
                }
            }
            15 -> {
                if (position <= 8) {
                    Point((edgePadding + (tubeWidth + (boardWidth - tubeWidth * 8.0 - 2 * edgePadding) / 7) * (position - 1)).toInt(), rowTopY.toInt())
                } else {
                    Point(((boardWidth - tubeWidth * 7.0) / 8.0 * (position - 8) + tubeWidth * (position - 9)).toInt(), (rowTopY + tubeHeight + rowGap).toInt())
                }
            }
            16 -> {
                val left = (boardWidth - tubeWidth * 8.0 - 2 * edgePadding) / 7
                if (position <= 8) {
                    Point((edgePadding + (position - 1) * (tubeWidth + left)).toInt(), rowTopY.toInt())
                } else {
                    Point((edgePadding + (position - 9) * (tubeWidth + left)).toInt(), (rowTopY + tubeHeight + rowGap).toInt())
                }
            }
            17 -> {
                if (position <= 9) {
                    Point((edgePadding + (tubeWidth + (boardWidth - tubeWidth * 9.0 - 2 * edgePadding) / 8) * (position - 1)).toInt(), rowTopY.toInt())
                } else {
                    Point(((boardWidth - tubeWidth * 8.0) / 9.0 * (position - 9) + tubeWidth * (position - 10)).toInt(), (rowTopY + tubeHeight + rowGap).toInt())
                }
            }
            else -> {
                // Any other count, including 1 or 18 and more, puts up to nine tubes per row. The
                // tenth and later tubes go to the second row with the same spacing.
                val left = (boardWidth - tubeWidth * 9.0 - 2 * edgePadding) / 8
                if (position <= 9) {
                    Point((edgePadding + (position - 1) * (tubeWidth + left)).toInt(), rowTopY.toInt())
                } else {
                    Point((edgePadding + (position - 10) * (tubeWidth + left)).toInt(), (rowTopY + tubeHeight + rowGap).toInt())
                }
            }
        }
    }

    /**
     * Sizes tubes and balls for the given number of tubes and sets the
     * row placement used by [calculateTubeStartPoint].
     */
    private fun layoutBoard(numberOfTubes: Int) {
        // The column count chosen is 9 for 17 or more tubes, 8 for 15 to 16, 7 for 13 to 14, 6 for
        // 11 to 12, 5 for 9 to 10 or exactly 5, and 4 otherwise (including 2 to 4). The width is
        // then (width - (columns - 1) * tubeGap - 2 * edgePadding) / columns. For example, 1080
        // px, gap 30 and padding 24 with 9 columns give (1080 - 240 - 48) / 9 = 88.
        tubeWidth = when {
            numberOfTubes >= 17 ->
                (boardView.width - 8 * tubeGap - 2 * edgePadding) / 9.0
            numberOfTubes >= 15 ->
                (boardView.width - 7 * tubeGap - 2 * edgePadding) / 8.0
            numberOfTubes >= 13 ->
                (boardView.width - 6 * tubeGap - 2 * edgePadding) / 7.0
            numberOfTubes < 11 -> {
                if (numberOfTubes < 9) {
                    if (numberOfTubes >= 7) {
                        (boardView.width - 3 * tubeGap - 2 * edgePadding) / 4.0
                    } else {
                        if (numberOfTubes == 5) {
                            (boardView.width - 4 * tubeGap - 2 * edgePadding) / 5.0
                        } else {
                            (boardView.width - 3 * tubeGap - 2 * edgePadding) / 4.0
                        }
                    }
                } else {
                    (boardView.width - 4 * tubeGap - 2 * edgePadding) / 5.0
                }
            }
            else ->
                (boardView.width - 5 * tubeGap - 2 * edgePadding) / 6.0
        }

        // A tube is at most a third of the board height, with a fixed width/height ratio.
        val maxTubeHeight = boardView.height / 3.0
        val widthBasedOnHeight = maxTubeHeight * 0.29
        // For board height 1500, maxTubeHeight is 500 and widthBasedOnHeight is 145. A tubeWidth
        // of 88 is smaller, so tubeHeight becomes 88 / 0.29 ≈ 303.4. A wider tube would instead be
        // capped at width 145 and height 500.
        if (widthBasedOnHeight > tubeWidth) { // width is the limiting dimension
            tubeHeight = tubeWidth / 0.29
        } else {
            tubeHeight = maxTubeHeight
            tubeWidth = widthBasedOnHeight
        }

        ballTopOffset = 0.11 * tubeHeight
        tubeBottomOffset = 0.0078 * tubeHeight
        ballPaddingX = 0.037 * tubeWidth
        ballSpacingY = 0.0059 * tubeHeight
        // The ball diameter fills the tube width minus side padding. A tubeWidth of 88 gives a
        // padding of about 3.3 and a ballHeight of about 81.5.
        ballHeight = tubeWidth - 2 * ballPaddingX

        // Four balls must fit into the tube.
        if (ballHeight > (tubeHeight - ballTopOffset - tubeBottomOffset - 3 * ballSpacingY)/4) {
            // Continuing with tubeHeight 303.4, the usable height is 303.4 - 33.4 - 2.4 - 5.4 ≈
            // 262.3, so ballHeight shrinks to 65.6. The padding is recomputed to (88 - 65.6) / 2 ≈
            // 11.2 so the ball stays centered.
            ballHeight = (tubeHeight - ballTopOffset - tubeBottomOffset - 3 * ballSpacingY)/4
            ballPaddingX = (tubeWidth - ballHeight)/2
        }

        rowGap = ballHeight * 1.2

        // This splits the height left after two tube rows and the gap. Up to 14 tubes place the
        // top row two thirds of the way down that space; more tubes center it. For height 1500,
        // tubeHeight 303.4 and rowGap 78.7, the spare height is 814.5, giving rowTopY ≈ 543. Only
        // counts of 6 and above read it.
        rowTopY = if (numberOfTubes <= 14) {
            (boardView.height - tubeHeight * 2 - rowGap) * 2 / 3
        } else {
            (boardView.height - tubeHeight * 2 - rowGap) / 2
        }
    }

    internal fun createCelebrationView(): View {
        // Inflated without attaching, so the caller adds the returned view to foregroundView.
        celebrationView?.let { foregroundView.removeView(it) }
        celebrationView = activity.layoutInflater.inflate(
            R.layout.tube_celebration, foregroundView, false
        )
        return celebrationView!!
    }

    // Solved when every non-empty tube is full and holds a single color.
    internal fun isSolved(): Boolean {
        // An empty tube passes the check. A board with no tubes at all counts as solved.
        return tubes.all { !it.isNotEmpty() || (it.isNotFull() == false && it.isHomogenous()) }
    }

    /**
     * Returns the list index of the first tube whose box contains the point. The box is widened by
     * half of ballPaddingX on each side and spans the full tube height. Returns -1 on a miss.
     */
    private fun findTubeAt(x: Float, y: Float): Int {
        for ((index, tube) in tubes.withIndex()) {
            if (x >= (tube.startPoint!!.x - ballPaddingX / 2) && x <= (tube.startPoint!!.x + tubeWidth + ballPaddingX / 2)) { //tube region check
                if (y >= tube.startPoint!!.y && y <= (tube.startPoint!!.y + tubeHeight)) { // tube selection check
                    return index
                }
            }
        }
        return -1
    }

    /* Returns the distance between left top of the first tube to left top of the second tube */
    private fun tubeDistance(tube1: Tube, tube2: Tube): Double {
        // startPoint holds integer coordinates, so the squares are summed as Int before the square
        // root.
        val xDiff = tube1.startPoint!!.x - tube2.startPoint!!.x
        val yDiff = tube1.startPoint!!.y - tube2.startPoint!!.y
        return sqrt((xDiff * xDiff + yDiff * yDiff).toDouble())
    }

    /**
     * Flies the top ball of fromTube to just above toTube, inset by ballPaddingX and one ball
     * height above its top. SwipeEndListener receives both tubes, the ball and the callback for
     * when the flight ends. The duration scales with distance relative to the first-to-last tube
     * span, so a move covering half that span takes 150 ms.
     */
    override fun selectTube(fromTubeId: Int, toTubeId: Int, callback: GamePlayCallback, isUndoRequest: Boolean) {
        // While this is set, isBusy is true and touches are ignored until selectTubeWhenReady
        // clears it.
        setMoving(true)
        val fromTube = tubes[fromTubeId]
        val ball = fromTube.topBall()
        val toTube = tubes[toTubeId]

        val toX = (toTube.startPoint!!.x + ballPaddingX).toDouble()
        val toY = (toTube.startPoint!!.y - ballHeight).toDouble()
        ball!!.ballView!!.animate()
            .x(toX.toFloat())
            .y(toY.toFloat())
            .setListener(SwipeEndListener(isUndoRequest, toTube, fromTube, this, ball, toTubeId, callback))
            .setInterpolator(AccelerateDecelerateInterpolator())
            .setDuration((abs(tubeDistance(fromTube, toTube)/tubeDistance(tubeAt(0), tubeAt(tubes.size - 1))) * 300).toLong())
            .start()

        moveCount++

        if (!isUndoRequest) {
            // Undo requests are not recorded, so replaying an undo does not grow the history.
            moveHistory.add(Move(fromTubeId, toTubeId, ball.id))
        }
    }

    // Waits until no ball is being dropped before dropping into the tube.
    internal fun selectTubeWhenReady(tubeId: Int, callback: GamePlayCallback) {
        // Polls every 30 ms on boardView's message queue until no drop is in progress (selecting
        // is false and selectedTubeId is -1). Only then does it clear moving and pendingTubeId and
        // start the drop.
        if (isAnimating() || getSelectedTubeId() != -1) {
            boardView.postDelayed({
                selectTubeWhenReady(tubeId, callback)
            }, 30)
        } else {
            setMoving(false)
            setSelectedTube(-1)
            moveBallTo(tubeId, callback)
        }
    }

    internal fun recordGameResult() {
        // Runs only for a finished result and only the first time per puzzle.
        if (!finished && gameResult.isGameFinished) {
            finished = true
            val userData = PuzzleRepository.getUserPuzzleData(puzzle.id!!)
            val moves = moveCount()

            when (gameResult) {
                GameResult.WON -> {
                    userData.winCount++
                    userData.bestMoveRecord = if ((userData.bestMoveRecord == 0 || userData.bestMoveRecord > moves)) moves else userData.bestMoveRecord
                }
                else -> {
                    userData.loseCount++
                }
            }
            // The next puzzle is unlocked for any finished result, not only a win.
            getNextPuzzleId()?.let { nextId ->
                // If a next puzzle is present, mark it as unlocked for the user
                PuzzleRepository.unlockPuzzle(nextId)
            }
            // Marks the record for upload, and the repository stores it in the same call.
            userData.upSyncPending = true
            PuzzleRepository.insertUserPuzzleData(null, userData)
        }
    }

    // True while no extra tube has been added to the puzzle's tubes.
    override fun isHintEnabled(): Boolean {
        // Becomes false once showHint has appended a tube.
        return puzzle.data.size == tubes.size
    }

    /**
     * Reports the selecting flag set by moveBallTo, not the animating field.
     */
    override fun isAnimating(): Boolean {
        return selecting
    }

    /**
     * animating is what isLocked reports, so true blocks input in tubeIndexAt.
     */
    fun setAnimating(isAnimating: Boolean) {
        this.animating = isAnimating
    }

    override fun isBusy(): Boolean {
        return moving
    }

    /**
     * Clears both view layers and every flag, including pendingTubeId through setSelectedTube,
     * before rebuilding from the puzzle's starting data. Any paused-game data is ignored here.
     */
    override fun loadPuzzle(puzzle: Puzzle) {
        moveHistory = ArrayList()
        setPuzzle(puzzle)
        boardView.removeAllViews()
        foregroundView.removeAllViews()

        moveCount = 0
        setAnimating(false)
        setMoving(false)
        setSelecting(false)
        selectedTubeId = -1
        setSelectedTube(-1)
        gameResult = GameResult.IN_PROCESS
        finished = false

        tubeWidth = 0.0
        tubeHeight = 0.0
        ballHeight = 0.0
        ballTopOffset = 0.0
        tubeBottomOffset = 0.0
        ballPaddingX = 0.0
        ballSpacingY = 0.0
        rowTopY = 0.0
        rowGap = 0.0

        // Recomputes every size zeroed above, then positions the tubes with the same count.
        layoutBoard(puzzle.data.size)

        // A fresh list, so tubes added by showHint do not carry into the new puzzle.
        tubes = ArrayList()
        puzzle.data.forEachIndexed { i, ballsInTube ->
            val tubeId = i + 1

            val tube = Tube(id = i, balls = ArrayList())
            tube.startPoint = calculateTubeStartPoint(tubeId, puzzle.data.size)
            tube.addTubeWithView(createTubeView(), boardView, tubeWidth, tubeHeight)
            tubes.add(tube)

            ballsInTube.forEachIndexed { j, ballId ->
                if (ballId != -1) {
                    val ball: Ball
                    if (ballId >= 50) {
                        ball = Ball(ballId - 50, true)  // masked ball
                    } else {
                        ball = Ball(ballId, false)      // unmasked ball
                    }
                    ball.addBallWithView(
                        createBallView(ball), boardView, ballHeight,
                        tube.calculateBallStartPoint(j, ballHeight, ballPaddingX, ballTopOffset, ballSpacingY)
                    )
                    tube.balls.add(ball)
                }
            }
        }

        val data = PuzzleRepository.getDisplayData(puzzle)
        setPuzzleNum(data.puzzleNum)
        setTotalPuzzles(data.totalPuzzles)
        setNextPuzzleId(data.nextPuzzleId)
        setPreviousPuzzleId(data.previousPuzzleId)
    }

    override fun tubeIndexAt(x: Float, y: Float): Int {
        if (isLocked() || isBusy()) {
            return -1
        }
        if (gameResult != GameResult.IN_PROCESS) {
            return -1
        }

        val touchedTubeId = findTubeAt(x, y)
        // Also rejects a touch on the tube that a ball is still dropping into.
        return if (isAnimating() && touchedTubeId == getSelectedTubeId()) {
            -1
        } else {
            touchedTubeId
        }
    }

    override fun tubeAt(tubeId: Int): Tube {
        // An index outside tubes throws IndexOutOfBoundsException.
        return tubes[tubeId]
    }

    override fun isLocked(): Boolean {
        return animating
    }

    fun getPuzzleNum(): Int {
        return puzzleNum
    }

    override fun moveCount(): Int {
        return moveCount
    }

    fun getTubes(): ArrayList<Tube> {
        // Returns the list itself, so changes made by callers affect the board.
        return tubes
    }

    override fun setSelectedTube(tubeId: Int) {
        // Only records the id for selectedTube(). No view changes here.
        pendingTubeId = tubeId
    }

    /**
     * Raises the top ball of the tube to one ball height above the tube. Input stays locked
     * through animating until the rise ends. Rising 150 px in a 300 px tube takes 150 / 300 * 300
     * = 150 ms.
     */
    override fun moveSelectedTo(tubeId: Int) {
        setAnimating(true)
        val tube = tubes[tubeId]
        val ball = tube.topBall()
        val upTubeY = (tube.startPoint!!.y - ballHeight).toDouble()

        val initialY = ball!!.ballView!!.y.toDouble()
        SoundPlayer.playIfEnabled(activity, SoundType.TICK)

        // Brought to front so that the raised ball draws over the other views in boardView.
        ball.ballView!!.bringToFront()
        ball.ballView!!.animate()
            .y(upTubeY.toFloat())
            .setListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator) {}

                override fun onAnimationEnd(animation: Animator) {
                    setAnimating(false)
                }

                override fun onAnimationCancel(animation: Animator) {}

                override fun onAnimationStart(animation: Animator) {}
            })
            .setInterpolator(DecelerateInterpolator())
            .setDuration((abs(upTubeY - initialY).toFloat()/tubeHeight * 300).toLong())
            .start()
    }

    /**
     * Drops the top ball of the tube in up to seven steps. DropBallListener receives the step
     * number and the callback. The ball is expected to be counted already in toTube.balls, since
     * the resting y leaves room for size - 1 balls below it.
     */
    override fun moveBallTo(tubeId: Int, callback: GamePlayCallback, step: Int) {
        setSelecting(true)
        setSelectedTubeId(tubeId)

        val toTube = tubes[tubeId]

        val ball = toTube.topBall()

        // Raised position above the tube and resting position inside it.
        val fromY = (toTube.startPoint!!.y - ballHeight).toDouble()
        // With top 500, tubeHeight 300, ballHeight 65, spacing 2, bottom offset 2 and 3 balls,
        // this gives 500 - 65 + 300 - 4 - 2 - 130 = 599, the third slot from the bottom.
        val toY = (toTube.startPoint!!.y - ballHeight + tubeHeight -
                (toTube.balls.size - 1) * ballSpacingY -
                tubeBottomOffset - (toTube.balls.size - 1) * ballHeight).toFloat()

        // Dropping from 435 to 599 in a 300 px tube takes 164 / 300 * 200 ≈ 109 ms. The later
        // steps divide this further.
        var duration = (abs(fromY - toY) / tubeHeight * 200).toLong()
        // The tick volume falls with each settle: 0.9 at step 0, 0.3 at step 2, 0.18 at step 4 and
        // about 0.13 at step 6.
        if (step % 2 == 0) SoundPlayer.playIfEnabled(activity, SoundType.TICK, 0.9f/(step + 1))
        // Even steps settle at the resting position, odd steps bounce back up.
        val targetY = when (step) {
            0 -> toY
            2 -> {
                duration /= 16; toY
            }
            4 -> {
                duration /= 32; toY
            }
            6 -> {
                duration /= 64; toY
            }
            1 -> {
                // Odd steps rise from the ball's current y. At step 1 the example rises 164 / 12 ≈
                // 13.7 px in 109 / 8 = 13 ms.
                duration /= 8; (ball!!.ballView!!.y - abs(fromY - toY) / 12).toFloat()
            }
            3 -> {
                duration /= 16; (ball!!.ballView!!.y - abs(fromY - toY) / 16).toFloat()
            }
            5 -> {
                duration /= 32; (ball!!.ballView!!.y - abs(fromY - toY) / 32).toFloat()
            }
            else -> toY
        }
        ball!!.ballView!!.animate()
            .y(targetY)
            .setListener(DropBallListener(step, toTube, this, callback, tubeId))
            .setInterpolator(BounceInterpolator())
            .setDuration(duration)
            .start()
    }

    // Adds an empty tube and rebuilds the board
    override fun showHint() {
        // Make game board blank with animation
        boardView.animate()
            .alpha(0F)
            .setDuration(300)
            .setListener(object: Animator.AnimatorListener{
                override fun onAnimationStart(animation: Animator) {
                }

                override fun onAnimationEnd(animation: Animator) {
                    boardView.visibility = View.INVISIBLE
                    boardView.removeAllViews()

                    // Giving the new tube id tubes.size keeps ids equal to list indices. It also
                    // makes isHintEnabled false from now on.
                    tubes.add(Tube(id = tubes.size, balls = ArrayList()))
                    // The larger count can change the column count and every size, so all tube and
                    // ball views are recreated below.
                    layoutBoard(tubes.size)

                    // lay out every tube again, including the new empty one
                    tubes.forEach { tube ->
                        tube.startPoint = calculateTubeStartPoint(tube.id + 1, tubes.size)
                        tube.addTubeWithView(createTubeView(), boardView, tubeWidth, tubeHeight)
                        if (tube.balls.size > 0) {
                            // Here a ball's slot is its index in tube.balls, not a saved slot
                            // index.
                            tube.balls.forEachIndexed { index, ball ->
                                ball.addBallWithView(
                                    createBallView(ball), boardView, ballHeight,
                                    tube.calculateBallStartPoint(index, ballHeight, ballPaddingX, ballTopOffset, ballSpacingY)
                                )
                            }
                        }
                    }

                    // Fade the rebuilt board back in
                    boardView.alpha = 0F
                    // FadeInListener receives the end of this fade-in.
                    boardView.visibility = View.VISIBLE
                    boardView.animate()
                        .alpha(1F)
                        .setDuration(300)
                        .setListener(FadeInListener())
                        .start()
                }

                override fun onAnimationCancel(animation: Animator) {
                }

                override fun onAnimationRepeat(animation: Animator) {
                }
            })
            .start()
    }

    override fun canUndo(): Boolean {
        return moveHistory.size > 0
    }

    /**
     * Lifts the top ball of the move's target tube to just above that tube at constant speed.
     * ApplyMoveListener receives the ball, both tubes and the callback. Locks input through
     * animating and sets pendingTubeId to the target.
     */
    override fun applyMove(move: Move, callback: GamePlayCallback) {
        setAnimating(true)
        setSelectedTube(move.toTube)

        val fromTube = tubes[move.fromTube]
        val toTube = tubes[move.toTube]
        val ball = toTube.topBall()
        val toY = (toTube.startPoint!!.y - ballHeight).toDouble()
        val fromY = ball!!.ballView!!.y.toDouble()
        ball.ballView!!.animate()
            .y(toY.toFloat())
            .setListener(ApplyMoveListener(ball, this, toTube, fromTube, callback))
            .setInterpolator(LinearInterpolator())
            .setDuration((abs(toY - fromY).toFloat()/tubeHeight * 300).toLong())
            .start()
        // Unlike selectTube, history is trimmed here, keeping canUndo and lastMove in step with
        // the replayed moves.
        moveCount--

        moveHistory.removeLast()
    }

    override fun lastMove(): Move? {
        return if (moveHistory.size > 0) moveHistory.last() else null
    }

    fun getActivity(): Activity = activity

    override fun savePausedGame(context: Context, isLevelComplete: Boolean) {
        if (isLevelComplete) {
            // The empty lists make the constructor use the puzzle's starting layout when resuming.
            PrefDao.savePausedGame(context, PausedGame(puzzle.id!!, ArrayList(), ArrayList()))
        } else {
            // After a finished result, the paused slot points at the next puzzle with an empty
            // board. It is cleared when there is no next id or the id is empty.
            if (gameResult.isGameFinished) {
                // If was in result screen, remove the paused game.
                val pausedId = getNextPuzzleId()
                if (pausedId == null || pausedId.isEmpty()) {
                    // means game finished with no next game
                    PrefDao.savePausedGame(context, null)
                } else {
                    PrefDao.savePausedGame(context, PausedGame(pausedId, ArrayList(), ArrayList()))
                }
            } else {
                // Each tube's encoded ids are saved in list order, so an extra tube added by
                // showHint is restored as another tube by the constructor.
                val currentBalls =  ArrayList<ArrayList<Int>>()

                tubes.forEach {
                    val balls =  ArrayList<Int>()
                    it.balls.forEachIndexed { index, ball ->
                        if (ball.id != -1) {
                            if (ball.isMasked) {
                                // Masked balls are stored as id + 50, the encoding the constructor
                                // decodes. Masked id 3 is saved as 53.
                                balls.add(ball.id + 50)
                            } else {
                                balls.add(ball.id)
                            }
                        }
                    }
                    currentBalls.add(balls)
                }

                // save the new game board tubes
                PrefDao.savePausedGame(context, PausedGame(puzzle.id!!, moveHistory, currentBalls))
            }
        }
    }

    override fun difficulty(): DifficultyLevel {
        return DifficultyLevel.valueOf(puzzle.difficultyLevelId)
    }

    override fun selectedTube(): Int {
        // Returns pendingTubeId, the value last given to setSelectedTube.
        return pendingTubeId
    }
    override fun getNextPuzzleId(): String? = nextPuzzleId
    override fun gameResult(): GameResult = gameResult

    fun setMoving(value: Boolean) {
        moving = value
    }

    fun setSelecting(value: Boolean) {
        selecting = value
    }

    fun setSelectedTubeId(id: Int) {
        selectedTubeId = id
    }

    fun getSelectedTubeId(): Int {
        return selectedTubeId
    }

    fun setMoveCount(value: Int) {
        // This overwrites the counter that selectTube and applyMove adjust.
        moveCount = value
    }

    fun getPuzzle(): Puzzle {
        return puzzle
    }

    fun setPuzzle(puzzle: Puzzle) {
        this.puzzle = puzzle
    }

    fun setPuzzleNum(value: Int) {
        puzzleNum = value
    }

    fun setTotalPuzzles(totalPuzzles: Int) {}

    fun setNextPuzzleId(puzzleId: String?) {
        nextPuzzleId = puzzleId
    }

    fun setPreviousPuzzleId(puzzleId: String?) {}

    fun setGameResult(gameResult: GameResult) {
        // Any value other than IN_PROCESS stops tubeIndexAt from accepting touches. A finished
        // value lets recordGameResult run.
        this.gameResult = gameResult
    }
}
