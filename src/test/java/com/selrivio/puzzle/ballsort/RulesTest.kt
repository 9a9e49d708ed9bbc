/*
 * Checks, by calling helpers directly, the rules kept in PrefDao and PuzzleRepository that the
 * app's start and background jobs rely on. Each case writes the prefs or server data a rule reads,
 * then calls the helper or reruns the application's onCreate, and reads the stored result back.
 * Work whose results land asynchronously, such as the puzzle down-sync, is awaited with waitUntil.
 */
package com.selrivio.puzzle.ballsort

import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.selrivio.puzzle.ballsort.TestSupport.waitUntil
import com.selrivio.puzzle.ballsort.database.PrefDao
import com.selrivio.puzzle.ballsort.database.PuzzleRepository
import com.selrivio.puzzle.ballsort.database.UserPurchaseDao
import com.selrivio.puzzle.ballsort.model.DifficultyLevel
import com.selrivio.puzzle.ballsort.model.UserPurchase
import com.selrivio.puzzle.ballsort.remoteconfig.RemoteConfigHelper
import com.selrivio.puzzle.ballsort.user.UserHelper
import com.selrivio.puzzle.ballsort.util.CalendarUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar
import java.util.TimeZone

/** The rules the jobs rest on: play days, rewards, puzzle order, the puzzle down-sync, config. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app get() = SelriVioApplication.instance

    @Before
    fun setUp() = TestSupport.reset()

    /**
     * The same time of day the given number of calendar days ago; daysAgo(1) is yesterday.
     */
    private fun daysAgo(days: Int) = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -days) }.timeInMillis

    /**
     * Writes the last play date and the count, reruns the application's onCreate, which updates
     * the streak, and returns the stored count.
     */
    private fun launchAfter(days: Int, count: Int): Int {
        PrefDao.putLong(app, "PREF_USER_LAST_PLAY_DATE", daysAgo(days))
        PrefDao.putInt(app, "PREF_USER_PLAY_DAYS_COUNT", count)
        app.onCreate()
        return PrefDao.getInt(app, "PREF_USER_PLAY_DAYS_COUNT", 0)
    }

    @Test
    fun playDayStreak() {
        // Without any call, the count is already 1, because the application's start ran once for
        // this test.
        assertEquals("first launch", 1, PrefDao.getInt(app, "PREF_USER_PLAY_DAYS_COUNT", 0))
        // A one-day gap raises 4 to 5, a two-day gap restarts the count at 1, and a second launch
        // on the same day leaves 4.
        assertEquals("the next day", 5, launchAfter(1, 4))
        assertEquals("a gap of two days", 1, launchAfter(2, 4))
        assertEquals("the same day", 4, launchAfter(0, 4))
        val zone = TimeZone.getDefault()
        try {
            // Noon to noon two calendar days apart spans only 47 hours in this zone, so
            // daysBetween must count calendar days and not elapsed 24-hour spans to return 2.
            TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
            val before = Calendar.getInstance().apply { set(2024, Calendar.MARCH, 9, 12, 0) }
            val after = Calendar.getInstance().apply { set(2024, Calendar.MARCH, 11, 12, 0) }
            assertEquals("across the 23-hour day of a clock change", 2, CalendarUtils.daysBetween(before, after))
        } finally {
            // Puts the default zone back so later tests do not run in the changed zone.
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun dailyRewardIsTimedAndCapped() {
        // With the config empty, the first grant adds 2 undo points.
        UserHelper.grantTimedRewardPoints(app)
        assertEquals(2, UserHelper.getUndoPoints(app))
        UserHelper.grantTimedRewardPoints(app)
        assertEquals("not twice a day", 2, UserHelper.getUndoPoints(app))
        // Moving the last grant to yesterday makes a grant due, but 9 points is the cap, so
        // nothing is added.
        PrefDao.putLong(app, "PREF_REWARD_POINTS_ADD_TIME", daysAgo(1))
        PrefDao.putInt(app, "PREF_UNDO_POINTS", 9)
        UserHelper.grantTimedRewardPoints(app)
        assertEquals("not at the maximum", 9, UserHelper.getUndoPoints(app))
        // That capped grant still used up the day, so a grant from 0 straight after adds nothing.
        PrefDao.putInt(app, "PREF_UNDO_POINTS", 0)
        UserHelper.grantTimedRewardPoints(app)
        assertEquals("the day is used up even at the maximum", 0, UserHelper.getUndoPoints(app))
    }

    @Test
    fun hintsAndUndosSpendPointsThenPurchasedUnits() {
        // The total starts at 3, one hint point plus the purchase's 2 units. Two hints bring it to
        // 1, and an undo with no undo points left takes that last one, leaving 0.
        UserPurchaseDao.insertPurchase(null, UserPurchase("remove_ads", "GPA.1", null, "t", 1, 1, true, false, 2))
        UserHelper.addHintPoints(app, 1)
        UserHelper.useHintPoint(app)
        assertEquals("a hint is spent while no undo points are left", 2, UserHelper.getTotalHintPoints(app))
        UserHelper.useHintPoint(app)
        assertEquals(1, UserHelper.getTotalHintPoints(app))
        UserHelper.useUndoPoint(app)
        assertEquals(0, UserHelper.getTotalHintPoints(app))
        assertEquals(0, UserHelper.getUndoPoints(app))
    }

    @Test
    fun displayDataRunsAcrossLevels() {
        TestSupport.storePuzzles()
        // L2P1 opens its level, so it has no previous puzzle. L2P3 closes its level, so its next
        // is the first puzzle of the following level, and L5P3 has nothing after it.
        val first = PuzzleRepository.getDisplayData(PuzzleRepository.findPuzzleById("L2P1")!!)
        assertEquals(1, first.puzzleNum)
        assertNull(first.previousPuzzleId)
        assertEquals("L2P2", first.nextPuzzleId)
        val last = PuzzleRepository.getDisplayData(PuzzleRepository.findPuzzleById("L2P3")!!)
        assertEquals(3, last.puzzleNum)
        assertEquals("L2P2", last.previousPuzzleId)
        assertEquals("the next level's first", "L3P1", last.nextPuzzleId)
        assertEquals(3, last.totalPuzzles)
        assertNull("none after the top level", PuzzleRepository.getDisplayData(PuzzleRepository.findPuzzleById("L5P3")!!).nextPuzzleId)
    }

    @Test
    fun puzzleDownSyncPagesAndWaitsForTheCutoff() {
        // 160 puzzles, counted under EASY below, with modification times 1001 to 1160; the check's
        // "both pages" shows they arrive in two pages.
        val puzzles = (1..160).joinToString(",") { i ->
            """"S$i": {"id": "S$i", "data": [[0, 0, 0, 0], []], "difficultyLevelId": 2, "statusId": 2,
                "creationTime": $i, "lastModificationTime": ${1000 + i}}"""
        }
        FirebaseDatabase.getInstance().load("""{"puzzles_ref": {$puzzles}}""")
        PrefDao.putBoolean(app, "PREF_IS_DEFAULT_PUZZLES_SET_EIGHT_DONE", true)
        // Both pages have to land and the sync time has to be stored before the cutoff checks
        // below.
        UserHelper.downSyncPuzzles(true)
        waitUntil("both pages") { PuzzleRepository.getActivePuzzles(DifficultyLevel.EASY).size == 160 }
        waitUntil("the sync time") { PrefDao.getLong(app, "PREF_LAST_PUZZLES_DOWN_SYNC_TIME") > 0 }

        FirebaseDatabase.getInstance().load(
            """{"puzzles_ref": {"NEW": {"id": "NEW", "data": [[1]], "difficultyLevelId": 2, "statusId": 2, "lastModificationTime": 5000}}}""")
        // The sync time was just stored, so a call without the flag asks for nothing and NEW stays
        // absent.
        UserHelper.downSyncPuzzles()
        TestSupport.idle(500)
        assertNull("within the cutoff nothing is asked", PuzzleRepository.findPuzzleById("NEW"))
        // Winding the sync time back to 1 passes the cutoff, and the next call fetches NEW.
        PrefDao.putLong(app, "PREF_LAST_PUZZLES_DOWN_SYNC_TIME", 1)
        UserHelper.downSyncPuzzles()
        waitUntil("the newer puzzle") { PuzzleRepository.findPuzzleById("NEW") != null }
    }

    @Test
    fun remoteConfigFallsBackToDefaults() {
        FirebaseRemoteConfig.getInstance().load(
            """{"max_undo_reward_points": 0, "daily_undo_reward_points": 7, "puzzle_count_for_ad_list": "[3,2]",
                "key_lock_levels": true}""")
        assertEquals("0 reads as unset", 9L, RemoteConfigHelper.getMaxUndoRewardPoints())
        assertEquals(7L, RemoteConfigHelper.getDailyUndoRewardPoints())
        // A two-entry list is too short, so the built-in list applies and gives EASY 0; the
        // five-entry list below gives EASY 2.
        assertEquals("a short list gives the built-in one", 0, RemoteConfigHelper.getPuzzleCountForAd(DifficultyLevel.EASY))
        FirebaseRemoteConfig.getInstance().load("""{"puzzle_count_for_ad_list": "[3,2,2,1,1]"}""")
        assertEquals(2, RemoteConfigHelper.getPuzzleCountForAd(DifficultyLevel.EASY))
        assertEquals("unlocked while levels are not locked", true, DifficultyLevel.isLevelUnlocked(DifficultyLevel.HARD))
    }
}
