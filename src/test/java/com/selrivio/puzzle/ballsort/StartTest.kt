package com.selrivio.puzzle.ballsort

import android.content.Intent
import com.selrivio.puzzle.ballsort.TestSupport.nextStarted
import com.selrivio.puzzle.ballsort.TestSupport.screenshot
import com.selrivio.puzzle.ballsort.TestSupport.waitUntil
import com.selrivio.puzzle.ballsort.database.PrefDao
import com.selrivio.puzzle.ballsort.database.PuzzleRepository
import com.selrivio.puzzle.ballsort.model.DifficultyLevel
import com.selrivio.puzzle.ballsort.view.activity.HomeActivity
import com.selrivio.puzzle.ballsort.view.activity.LauncherActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start, run the way a player starts it: the launcher screen sets up the puzzles (the
 * bundled sets are not decoded, so they come from the puzzle server) and opens Home. Also the
 * README's start command, which keeps a screenshot of each screen under target/screens.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    @Before
    fun setUp() = TestSupport.reset()

    @Test
    fun launcherSetsUpPuzzlesAndOpensHome() {
        val controller = Robolectric.buildActivity(LauncherActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup()
        val launcher = controller.get()
        screenshot(launcher, "LauncherActivity")
        var next: Intent? = null
        waitUntil("Home to open") { next = nextStarted(launcher); next != null }
        assertEquals(HomeActivity::class.java.name, next!!.component!!.className)
        assertTrue(launcher.isFinishing)
        controller.pause().resume()
        TestSupport.idle(1000)
        assertNull("a pause and resume does not open Home again", nextStarted(launcher))

        val app = SelriVioApplication.instance
        assertTrue(PrefDao.getBoolean(app, "PREF_IS_DEFAULT_PUZZLES_SET_EIGHT_DONE"))
        waitUntil("puzzles from the server") {
            DifficultyLevel.displayLevels().all { PuzzleRepository.getActivePuzzles(it).size == 3 }
        }
        val home = Robolectric.buildActivity(HomeActivity::class.java, next).setup().get()
        TestSupport.idle(500)
        screenshot(home, "HomeActivity")
    }
}
