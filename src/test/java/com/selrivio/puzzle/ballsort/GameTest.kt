/*
 * Plays puzzles on PuzzleGamePlayActivity under Robolectric by sending touches to the game frame
 * and clicks to its buttons, then checks the balls, the stored results and the user's points.
 * setUp resets state, stores the sample puzzles plus three small ones, and marks the first-game
 * hint as shown so that no hint covers the board. open builds the activity and waits for
 * gameState. tap and click then idle for a fixed time, so that each move's animations end before
 * the next assertion. In the puzzle lists each inner list is one tube, bottom ball first, and each
 * number is a colour.
 */
package com.selrivio.puzzle.ballsort

import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.selrivio.puzzle.ballsort.TestSupport.idle
import com.selrivio.puzzle.ballsort.TestSupport.waitUntil
import com.selrivio.puzzle.ballsort.database.PrefDao
import com.selrivio.puzzle.ballsort.database.PuzzleRepository
import com.selrivio.puzzle.ballsort.model.GameResult
import com.selrivio.puzzle.ballsort.model.Puzzle
import com.selrivio.puzzle.ballsort.model.PuzzleStatus
import com.selrivio.puzzle.ballsort.model.setting.SettingStatus
import com.selrivio.puzzle.ballsort.model.setting.SettingType
import com.selrivio.puzzle.ballsort.user.UserHelper
import com.selrivio.puzzle.ballsort.view.activity.PuzzleGamePlayActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The game screen, driven by taps on the board as a player plays. */
@RunWith(RobolectricTestRunner::class)
class GameTest {
    private val app get() = SelriVioApplication.instance

    @Before
    fun setUp() {
        TestSupport.reset()
        TestSupport.storePuzzles()
        PrefDao.putBoolean(app, "PREF_IS_FIRST_GAME_HINT_SHOWN", true)
        // One move from a win: the last 0 goes from tube 2 onto tube 0.
        store("ONE_MOVE", 1, listOf(listOf(0, 0, 0), listOf(1, 1, 1, 1), listOf(0), listOf()))
        // ONE_MOVE_2 has the next creation time, so it is the puzzle that winning ONE_MOVE unlocks
        // and loads.
        store("ONE_MOVE_2", 2, listOf(listOf(1, 1, 1, 1), listOf(0, 0, 0), listOf(0), listOf()))
        // RULES has a case for each rule: tops of colour 1, 1 and 0 in tubes 0 to 2, an empty tube
        // 3, and tube 4 full with four balls of colour 0.
        store("RULES", 3, listOf(listOf(0, 1), listOf(1), listOf(1, 0), listOf(), listOf(0, 0, 0, 0)))
    }

    /**
     * Stores one active puzzle at difficulty level 2; creationTime gives the order in which the
     * win tests expect the puzzles to follow.
     */
    private fun store(id: String, creationTime: Long, tubes: List<List<Int>>) {
        val puzzle = Puzzle()
        puzzle.id = id
        puzzle.data = ArrayList(tubes.map { ArrayList(it) })
        puzzle.difficultyLevelId = 2
        puzzle.statusId = PuzzleStatus.ACTIVE.id()
        puzzle.creationTime = creationTime
        PuzzleRepository.insertPuzzles(listOf(puzzle))
    }

    /**
     * With a puzzle id the game opens that puzzle; with null and resume true it opens from the
     * paused game stored on leaving.
     */
    private fun open(puzzleId: String?, resume: Boolean = false): PuzzleGamePlayActivity {
        val intent = Intent(app, PuzzleGamePlayActivity::class.java)
        if (puzzleId != null) intent.putExtra(PuzzleGamePlayActivity.getPuzzleIdKey(), puzzleId)
        if (resume) intent.putExtra(PuzzleGamePlayActivity.getResumeGameKey(), true)
        val activity = Robolectric.buildActivity(PuzzleGamePlayActivity::class.java, intent).setup().get()
        // gameState can still be null when setup returns, so no tap may be sent before it exists.
        waitUntil("the board") { activity.gameState != null }
        return activity
    }

    /**
     * Sends a down and an up at the centre of the tube's view through game_frame, so the board
     * finds the tube from the position as for a real touch; the 1500 ms idle lets the lift, swipe
     * and drop animations finish.
     */
    private fun PuzzleGamePlayActivity.tap(tube: Int) {
        val view = gameState!!.tubeAt(tube).tubeView!!
        val x = view.x + view.width / 2f
        val y = view.y + view.height / 2f
        val frame = findViewById<FrameLayout>(R.id.game_frame)
        frame.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
        frame.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0))
        idle(1500)
    }

    private fun PuzzleGamePlayActivity.click(id: Int) {
        findViewById<View>(id).performClick()
        idle(1500)
    }

    /**
     * Ball colours of one tube, bottom first, so the last item is the top ball.
     */
    private fun PuzzleGamePlayActivity.balls(tube: Int) = gameState!!.tubeAt(tube).balls.map { it.id }

    @Test
    fun tapsMoveBallsByTheRules() {
        val game = open("RULES")
        game.tap(3)
        assertEquals("an empty tube is not selected", -1, game.gameState!!.selectedTube())
        game.tap(0)
        assertEquals(0, game.gameState!!.selectedTube())
        game.tap(0)
        assertEquals("the same tube puts the ball back", -1, game.gameState!!.selectedTube())
        assertEquals(listOf(0, 1), game.balls(0))

        game.tap(0)
        // Tube 0's top 1 goes onto tube 1, whose top is 1 and which has room: tube 0 is left with
        // [0], tube 1 holds [1, 1], and one move is counted.
        game.tap(1)
        assertEquals("same colour, not full", listOf(0), game.balls(0))
        assertEquals(listOf(1, 1), game.balls(1))
        assertEquals(1, game.gameState!!.moveCount())

        game.tap(0)
        // Now tube 0's top is 0 and tube 1's top is 1, so the second tap raises tube 1 instead of
        // moving a ball.
        game.tap(1)
        assertEquals("another colour switches the raised tube", 1, game.gameState!!.selectedTube())
        assertEquals(listOf(0), game.balls(0))
        game.tap(3)
        assertEquals("an empty tube takes any ball", listOf(1), game.balls(3))

        game.tap(2)
        // Tube 2's top is 0 and tube 4 already holds four 0s, so no ball moves and tube 4 becomes
        // the raised tube.
        game.tap(4)
        assertEquals("a full tube of the same colour is no destination", 4, game.gameState!!.selectedTube())
        assertEquals(listOf(1, 0), game.balls(2))
        assertEquals(listOf(0, 0, 0, 0), game.balls(4))
    }

    @Test
    fun winningStoresTheResultRewardsAndLoadsTheNextPuzzle() {
        val game = open("ONE_MOVE")
        game.tap(2)
        // The 0 from tube 2 goes to the empty tube 3; tube 3 holds one colour but is not full, so
        // the game goes on.
        game.tap(3)
        assertEquals("sorted but not full is no win", GameResult.IN_PROCESS, game.gameState!!.gameResult())
        game.tap(3)
        // Tube 3's 0 lands on tube 0, which becomes [0, 0, 0, 0]; with tube 1 full of 1s too,
        // every tube is solved.
        game.tap(0)
        assertEquals(GameResult.WON, game.gameState!!.gameResult())
        val data = PuzzleRepository.getUserPuzzleData("ONE_MOVE")
        assertEquals(1, data.winCount)
        // Two moves were made, 2 to 3 and 3 to 0, so the best move record is 2.
        assertEquals(2, data.bestMoveRecord)
        assertTrue("the result waits to be sent up", data.upSyncPending)
        assertTrue("the next puzzle is unlocked", PuzzleRepository.findPuzzleById("ONE_MOVE_2")!!.isPuzzleUnlocked)
        idle(600)
        assertEquals(View.VISIBLE, game.findViewById<View>(R.id.win_animation).visibility)
        // After the win animation the next puzzle replaces this one, so the result is back to
        // IN_PROCESS and ONE_MOVE_2 is on the board.
        idle(2500)
        assertEquals("first win gives the win undo reward", 1, UserHelper.getUndoPointCount(app))
        assertEquals(GameResult.IN_PROCESS, game.gameState!!.gameResult())
        assertEquals("the next puzzle is on the board", listOf(1, 1, 1, 1), game.balls(0))
    }

    @Test
    fun interstitialComesEveryNthPuzzlePerRemoteConfig() {
        // With this list, the interstitial opens after the second win and not after the first.
        FirebaseRemoteConfig.getInstance().load("""{"puzzle_count_for_ad_list": "[2,1,1,1,1]"}""")
        FirebaseAnalytics.events.clear()
        val game = open("ONE_MOVE")
        game.tap(2)
        game.tap(0)
        idle(3000)
        assertFalse(FirebaseAnalytics.events.contains("GamePlayScreen_Interstitial_onAdOpened"))
        assertEquals(listOf(1, 1, 1, 1), game.balls(0))
        game.tap(2)
        // ONE_MOVE_2 is won by moving tube 2's 0 onto tube 1's three 0s.
        game.tap(1)
        idle(3000)
        assertTrue(FirebaseAnalytics.events.contains("GamePlayScreen_Interstitial_onAdOpened"))
        // RULES, created third, follows ONE_MOVE_2, and its tube 0 is [0, 1].
        assertEquals("then the next puzzle", listOf(0, 1), game.balls(0))
    }

    @Test
    fun undoSpendsAPointAndCarriesTheBallBack() {
        UserHelper.addUndoPoints(app, 2)
        val game = open("RULES")
        game.tap(0)
        game.tap(1)
        // The two idles together give the undo its lift, carry back and drop before the balls are
        // read.
        game.click(R.id.ivUndo_move)
        idle(1500)
        assertEquals(listOf(0, 1), game.balls(0))
        assertEquals(listOf(1), game.balls(1))
        assertFalse(game.gameState!!.canUndo())
        assertEquals(1, UserHelper.getUndoPointCount(app))
        assertEquals("1", game.findViewById<TextView>(R.id.txt_total_undo_count).text.toString())
    }

    @Test
    fun undoWithoutPointsPlaysTheRewardedVideoFirst() {
        val game = open("RULES")
        game.tap(0)
        game.tap(1)
        game.click(R.id.ivUndo_move)
        idle(1500)
        assertEquals(listOf(0, 1), game.balls(0))
        // The count ends at 4 after the rewarded video and the one undo it paid for.
        assertEquals("video points less the one spent", 4, UserHelper.getUndoPointCount(app))
    }

    @Test
    fun extraTubeSpendsAHintOnce() {
        UserHelper.addHintPoints(app, 1)
        val game = open("RULES")
        game.click(R.id.ivTubeAdd)
        idle(1000)
        // The added tube is the sixth, with id 5 next to the five tubes of RULES, and it starts
        // empty.
        assertEquals(6, game.gameState!!.tubeAt(5).id + 1)
        assertTrue(game.gameState!!.tubeAt(5).balls.isEmpty())
        assertFalse(game.gameState!!.isHintEnabled())
        assertEquals(View.GONE, game.findViewById<View>(R.id.ivTubeAdd).visibility)
        assertEquals(0, UserHelper.getTotalHintPoints(app))
    }

    @Test
    fun extraTubeWithoutPointsPlaysTheRewardedVideoFirst() {
        val game = open("RULES")
        game.click(R.id.ivTubeAdd)
        idle(1000)
        // After the video the outcome matches the spent point in the test above: hints off and a
        // count of 0.
        assertFalse(game.gameState!!.isHintEnabled())
        assertEquals(0, UserHelper.getTotalHintPoints(app))
    }

    @Test
    fun restartPopupRestartsThePuzzleAndCloseKeepsPlaying() {
        val game = open("RULES")
        game.tap(0)
        game.tap(1)
        game.click(R.id.ivRestart)
        val overlay = game.findViewById<FrameLayout>(R.id.overlay_frame)
        assertEquals(View.VISIBLE, overlay.visibility)
        // Closing the restart popup hides the overlay and keeps the move already made.
        overlay.findViewById<View>(R.id.ivActionClose).performClick()
        idle(1500)
        assertEquals(View.INVISIBLE, overlay.visibility)
        assertEquals(listOf(0), game.balls(0))

        game.click(R.id.ivRestart)
        // tvQuitCTA confirms the restart: tube 0 gets its ball back and the move count is 0.
        overlay.findViewById<View>(R.id.tvQuitCTA).performClick()
        idle(1500)
        assertEquals(listOf(0, 1), game.balls(0))
        assertEquals(0, game.gameState!!.moveCount())
    }

    @Test
    fun leavingStoresTheGameAndResumeRestoresIt() {
        val game = open("RULES")
        game.tap(0)
        game.tap(1)
        // Back asks first through the overlay popup; its tvQuitCTA stores the game and finishes
        // the activity.
        game.onBackPressed()
        idle(500)
        val overlay = game.findViewById<FrameLayout>(R.id.overlay_frame)
        assertEquals(View.VISIBLE, overlay.visibility)
        overlay.findViewById<View>(R.id.tvQuitCTA).performClick()
        idle(1500)
        assertTrue(game.isFinishing)
        assertTrue(PrefDao.hasPausedGame(app))

        // A new activity resumes from the paused game: the move from 0 to 1 is on the board, and
        // its history still allows an undo.
        val resumed = open(null, resume = true)
        assertEquals(listOf(0), resumed.balls(0))
        assertEquals(listOf(1, 1), resumed.balls(1))
        assertTrue("the move history comes back", resumed.gameState!!.canUndo())
    }

    @Test
    fun soundIconTogglesTheSetting() {
        val game = open("RULES")
        // The game screen's sound icon shows sound_off or sound_on, unlike the music drawables of
        // the Home settings popup.
        val icon = game.findViewById<ImageView>(R.id.ivSound)
        game.click(R.id.ivSound)
        assertEquals(SettingStatus.OFF, UserHelper.getSetting(app, SettingType.SOUND))
        assertEquals(R.drawable.sound_off, shadowOf(icon.drawable).createdFromResId)
        game.click(R.id.ivSound)
        assertEquals(SettingStatus.ON, UserHelper.getSetting(app, SettingType.SOUND))
        assertEquals(R.drawable.sound_on, shadowOf(icon.drawable).createdFromResId)
    }
}
