/*
 * Drives the level selection screen and the puzzle list against puzzles stored from the sample
 * server data, and checks which grid rows open the gameplay screen. Each test starts from a reset
 * store filled by storePuzzles, so each level's grid holds the three rows the counts assert. Win
 * counts and unlocks are written through PuzzleRepository before the activity is built, because
 * the grid reads them when it binds. The next started intent is removed from the queue on each
 * read, so a null after a click shows that the click started nothing.
 */
package com.selrivio.puzzle.ballsort

import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selrivio.puzzle.ballsort.TestSupport.idle
import com.selrivio.puzzle.ballsort.TestSupport.nextStarted
import com.selrivio.puzzle.ballsort.database.PuzzleRepository
import com.selrivio.puzzle.ballsort.model.DifficultyLevel
import com.selrivio.puzzle.ballsort.model.UserPuzzleData
import com.selrivio.puzzle.ballsort.view.activity.DifficultySelectionActivity
import com.selrivio.puzzle.ballsort.view.activity.PuzzleGamePlayActivity
import com.selrivio.puzzle.ballsort.view.activity.PuzzleListActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Choosing a level and a puzzle. */
@RunWith(RobolectricTestRunner::class)
class LevelsTest {
    @Before
    fun setUp() {
        // reset has to run first because it closes the open database and reloads the servers, so
        // storePuzzles then fills a fresh store.
        TestSupport.reset()
        TestSupport.storePuzzles()
    }

    /**
     * The !! fails the test if the position has no bound holder, so it is only used on positions
     * inside the three laid-out rows.
     */
    private fun RecyclerView.row(position: Int) = findViewHolderForAdapterPosition(position)!!.itemView

    @Test
    fun tabsSwitchTheLevelAndTheGridOpensUnlockedPuzzles() {
        // L2P1 gets one win and L2P2 an unlock, leaving L2P3 locked, so the three rows show the
        // won, plain and locked states checked below.
        PuzzleRepository.insertUserPuzzleData(null, UserPuzzleData.Builder().id("L2P1").winCount(1).build())
        PuzzleRepository.unlockPuzzle("L2P2")
        val levels = Robolectric.buildActivity(DifficultySelectionActivity::class.java).setup().get()
        // Lets the grid's load and layout run on the main looper before any row is read.
        idle(1000)
        val grid = levels.findViewById<RecyclerView>(R.id.rvPuzzles)
        assertEquals(3, grid.adapter!!.itemCount)
        val won = grid.row(0)
        assertEquals(R.drawable.puzzle_bg_win, shadowOf(won.findViewById<TextView>(R.id.tv_title).background).createdFromResId)
        assertEquals("1", won.findViewById<TextView>(R.id.tv_title).text.toString())
        assertEquals(android.view.View.VISIBLE, grid.row(2).findViewById<android.view.View>(R.id.iv_Lock).visibility)
        assertEquals(R.drawable.puzzle_bg, shadowOf(grid.row(1).findViewById<TextView>(R.id.tv_title).background).createdFromResId)

        grid.row(2).performClick()
        assertNull("a locked puzzle does not open", nextStarted(levels))
        // Binding the first holder to the locked position checks that the click follows the bound
        // puzzle: the click must start nothing instead of opening L2P1, and the title must be
        // blank.
        val reused = grid.findViewHolderForAdapterPosition(0)!!
        grid.adapter!!.onBindViewHolder(reused, 2)
        reused.itemView.performClick()
        assertNull("a row reused for a locked puzzle does not open the one before", nextStarted(levels))
        assertEquals("", reused.itemView.findViewById<TextView>(R.id.tv_title).text.toString())
        // Binds the holder back to position 0 so that later reads of row 0 see L2P1 again.
        grid.adapter!!.onBindViewHolder(reused, 0)
        // A row that is unlocked but has no win still opens gameplay, with its id passed as the
        // puzzle-id extra.
        grid.row(1).performClick()
        val intent = nextStarted(levels)!!
        assertEquals(PuzzleGamePlayActivity::class.java.name, intent.component!!.className)
        assertEquals("L2P2", intent.getStringExtra(PuzzleGamePlayActivity.getPuzzleIdKey()))

        // The Hard tab changes the selected level for the whole app and rebinds the same grid, so
        // row 0 now holds L4P1.
        levels.findViewById<TextView>(R.id.tvHard).performClick()
        idle(1000)
        assertEquals(DifficultyLevel.HARD, DifficultyLevel.selectedLevel())
        assertEquals(R.drawable.difficulty_level_bg_selected,
            shadowOf(levels.findViewById<TextView>(R.id.tvHard).background).createdFromResId)
        assertTrue("the first puzzle of a level is unlocked", PuzzleRepository.findPuzzleById("L4P1")!!.isPuzzleUnlocked)
        grid.row(0).performClick()
        assertEquals("L4P1", nextStarted(levels)!!.getStringExtra(PuzzleGamePlayActivity.getPuzzleIdKey()))
    }

    @Test
    fun puzzleListShowsTheChosenLevel() {
        // The list screen takes its level from EXTRA_DISPLAY_LEVEL_ID and not from the selected
        // level; L5P1 is unlocked so that its row opens.
        PuzzleRepository.unlockPuzzle("L5P1")
        val intent = Intent(SelriVioApplication.instance, PuzzleListActivity::class.java)
            .putExtra("EXTRA_DISPLAY_LEVEL_ID", DifficultyLevel.EXPERT.id())
        val list = Robolectric.buildActivity(PuzzleListActivity::class.java, intent).setup().get()
        idle(1000)
        val grid = list.findViewById<RecyclerView>(R.id.rvPuzzles)
        assertEquals(3, grid.adapter!!.itemCount)
        grid.row(0).performClick()
        assertEquals("L5P1", nextStarted(list)!!.getStringExtra(PuzzleGamePlayActivity.getPuzzleIdKey()))
    }
}
