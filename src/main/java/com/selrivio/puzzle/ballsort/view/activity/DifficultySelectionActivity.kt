/*
 * Shows the puzzles of one difficulty level in a four-column grid, with four tab views that switch
 * the level. onResume restores the tab highlight for selectedLevel and rebuilds the grid through
 * loadPuzzles. loadPuzzles reads the active puzzles and the user's per-puzzle data from
 * PuzzleRepository, unlocks the first puzzle if needed, finds the first unsolved puzzle and
 * scrolls to it. A tap on a tab that is not already selected logs an event and calls
 * selectDifficulty, which records the level, swaps the tab backgrounds and reloads. The banner ad
 * view is resumed, paused and destroyed along with the activity.
 */
package com.selrivio.puzzle.ballsort.view.activity

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

import com.selrivio.puzzle.ballsort.R
import com.selrivio.puzzle.ballsort.ViewIds
import com.selrivio.puzzle.ballsort.adapter.PuzzleAdapter
import com.selrivio.puzzle.ballsort.database.PuzzleRepository
import com.selrivio.puzzle.ballsort.helper.ads.AdHelper
import com.selrivio.puzzle.ballsort.helper.analytics.GoogleAnalytics
import com.selrivio.puzzle.ballsort.model.DifficultyLevel
import com.selrivio.puzzle.ballsort.util.AppLogger
import com.google.android.gms.ads.AdView

/**
 * DifficultySelectionActivity
 * Shows all puzzles of one difficulty level (Easy/Medium/Hard/Expert) in a 4-column grid.
 * The tab bar lets the user switch between difficulty levels.
 */
class DifficultySelectionActivity : ImmersiveActivity(), View.OnClickListener {

    /**
     * Read from DifficultyLevel.selectedLevel() when the activity object is built. After that only
     * selectDifficulty changes it, so the chosen tab is kept across pause and resume.
     */
    private var selectedLevel: DifficultyLevel = DifficultyLevel.selectedLevel()
    /**
     * A new adapter is created on every loadPuzzles call rather than updating the existing one.
     */
    private var adapter: PuzzleAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Portrait is requested before super.onCreate and before the layout is inflated.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_difficulty_selection)

        GoogleAnalytics.logSelectItem("DifficultySelectionScreen")

        // A failed banner load is logged and swallowed, so the grid and the tabs are still set up.
        try {
            AdHelper.loadBannerAd(
                findViewById(ViewIds.adView),
                DifficultySelectionActivity::class.java.simpleName
            )
        } catch (e: Exception) {
            AppLogger.logError(DifficultySelectionActivity::class.java.simpleName, e)
        }

        val rv = findViewById<RecyclerView>(R.id.rvPuzzles)
        // The grid has four columns. setHasFixedSize tells RecyclerView that its own size does not
        // depend on the adapter's contents.
        rv.layoutManager = GridLayoutManager(this, 4)
        rv.setHasFixedSize(true)

        // All four tabs share this activity's onClick, which tells them apart by view id.
        findViewById<TextView>(ViewIds.easyTab).setOnClickListener(this)
        findViewById<TextView>(ViewIds.mediumTab).setOnClickListener(this)
        findViewById<TextView>(ViewIds.hardTab).setOnClickListener(this)
        findViewById<TextView>(ViewIds.expertTab).setOnClickListener(this)
    }

    override fun onResume() {
        super.onResume()
        findViewById<AdView>(ViewIds.adView).resume()
        // The highlight and the grid are rebuilt each time the screen comes back, so win counts
        // changed during play appear in the list.
        selectDifficulty(selectedLevel)
        loadPuzzles()
    }

    override fun onPause() {
        // The ad is paused before super.onPause, and in onDestroy it is destroyed before
        // super.onDestroy.
        findViewById<AdView>(ViewIds.adView).pause()
        super.onPause()
    }

    override fun onDestroy() {
        findViewById<AdView>(ViewIds.adView).destroy()
        super.onDestroy()
    }

    /**
     * Every branch sets all four tab backgrounds, so only the chosen tab shows a selected
     * drawable. The else branch handles EXPERT and any level not matched above. Each branch ends
     * by reloading the grid for the new level.
     */
    private fun selectDifficulty(level: DifficultyLevel) {
        selectedLevel = level
        DifficultyLevel.setDisplayLevel(level)
        when (level) {
            DifficultyLevel.EASY -> {
                findViewById<TextView>(ViewIds.easyTab).setBackgroundResource(R.drawable.easy_bg_selected)
                findViewById<TextView>(ViewIds.mediumTab).setBackgroundResource(R.drawable.difficulty_level_bg)
                findViewById<TextView>(ViewIds.hardTab).setBackgroundResource(R.drawable.difficulty_level_bg)
                findViewById<TextView>(ViewIds.expertTab).setBackgroundResource(R.drawable.expert_bg)
                loadPuzzles()
            }
            DifficultyLevel.MEDIUM -> {
                findViewById<TextView>(ViewIds.easyTab).setBackgroundResource(R.drawable.easy_bg)
                findViewById<TextView>(ViewIds.mediumTab).setBackgroundResource(R.drawable.difficulty_level_bg_selected)
                findViewById<TextView>(ViewIds.hardTab).setBackgroundResource(R.drawable.difficulty_level_bg)
                findViewById<TextView>(ViewIds.expertTab).setBackgroundResource(R.drawable.expert_bg)
                loadPuzzles()
            }
            DifficultyLevel.HARD -> {
                findViewById<TextView>(ViewIds.easyTab).setBackgroundResource(R.drawable.easy_bg)
                findViewById<TextView>(ViewIds.mediumTab).setBackgroundResource(R.drawable.difficulty_level_bg)
                findViewById<TextView>(ViewIds.hardTab).setBackgroundResource(R.drawable.difficulty_level_bg_selected)
                findViewById<TextView>(ViewIds.expertTab).setBackgroundResource(R.drawable.expert_bg)
                loadPuzzles()
            }
            else -> {
                findViewById<TextView>(ViewIds.easyTab).setBackgroundResource(R.drawable.easy_bg)
                findViewById<TextView>(ViewIds.mediumTab).setBackgroundResource(R.drawable.difficulty_level_bg)
                findViewById<TextView>(ViewIds.hardTab).setBackgroundResource(R.drawable.difficulty_level_bg)
                findViewById<TextView>(ViewIds.expertTab).setBackgroundResource(R.drawable.expert_bg_selected)
                loadPuzzles()
            }
        }
    }

    /**
     * Gathers the puzzle ids and fetches all user data in one batch. It then walks the puzzles in
     * order: index 0 is unlocked both in memory and in the repository if it was locked. Puzzles
     * with winCount > 0 are skipped. The first puzzle with no user data or a winCount of 0 sets
     * newPuzzlePos, logs a progress event and ends the loop. Example: win counts [3,1,0,0] stop at
     * index 2, log "P_<description>_2" and scroll to item 2.
     */
    private fun loadPuzzles() {
        val puzzles = PuzzleRepository.getActivePuzzles(selectedLevel)
        val puzzleIds = ArrayList<String>()
        for (puzzle in puzzles) {
            // The !! throws if any active puzzle has a null id.
            puzzleIds.add(puzzle.id!!)
        }
        val userPuzzleDataMap = PuzzleRepository.getUserPuzzleDataMap(puzzleIds)

        var newPuzzlePos = 0
        var index = 0
        for (puzzle in puzzles) {
            if (index == 0 && !puzzle.isPuzzleUnlocked) {
                puzzle.isPuzzleUnlocked = true
                PuzzleRepository.unlockPuzzle(puzzle.id!!)
            }
            val userData = userPuzzleDataMap[puzzle.id]
            if (userData != null && userData.winCount > 0) {
                // This is reached only when every earlier puzzle was solved and the last one is
                // solved too. In that case the "All…Solved" event is logged with the last index,
                // and newPuzzlePos stays 0.
                if (index == puzzles.size - 1) {
                    when (selectedLevel) {
                        DifficultyLevel.EASY -> GoogleAnalytics.logEventWithCategory("AllEasyPuzzlesSolved", "DifficultySelectionScreen", "T_${selectedLevel.description()}_$index", "EasyLevelCompleted")
                        DifficultyLevel.MEDIUM -> GoogleAnalytics.logEventWithCategory("AllMediumPuzzlesSolved", "DifficultySelectionScreen", "T_${selectedLevel.description()}_$index", "MediumLevelCompleted")
                        DifficultyLevel.HARD -> GoogleAnalytics.logEventWithCategory("AllHardPuzzlesSolved", "DifficultySelectionScreen", "T_${selectedLevel.description()}_$index", "HardLevelCompleted")
                        else -> GoogleAnalytics.logEventWithCategory("AllExpertPuzzlesSolved", "DifficultySelectionScreen", "T_${selectedLevel.description()}_$index", "ExpertLevelCompleted")
                    }
                }
            } else {
                newPuzzlePos = index
                when (selectedLevel) {
                    DifficultyLevel.EASY -> GoogleAnalytics.logEventWithCategory("EasyPuzzlesSolved", "DifficultySelectionScreen", "P_${selectedLevel.description()}_$index", "EasyLevel")
                    DifficultyLevel.MEDIUM -> GoogleAnalytics.logEventWithCategory("MediumPuzzlesSolved", "DifficultySelectionScreen", "P_${selectedLevel.description()}_$index", "MediumLevel")
                    DifficultyLevel.HARD -> GoogleAnalytics.logEventWithCategory("HardPuzzlesSolved", "DifficultySelectionScreen", "P_${selectedLevel.description()}_$index", "HardLevel")
                    else -> GoogleAnalytics.logEventWithCategory("ExpertPuzzlesSolved", "DifficultySelectionScreen", "P_${selectedLevel.description()}_$index", "ExpertLevel")
                }
                break
            }
            index++
        }

        adapter = PuzzleAdapter(puzzles, selectedLevel, userPuzzleDataMap, this)
        val rv = findViewById<RecyclerView>(ViewIds.puzzlesRecycler)
        rv.adapter = adapter

        // There is no scroll when the first unsolved puzzle is at position 0, or when every puzzle
        // is solved. SNAP_TO_START brings the target item to the top of the grid.
        if (newPuzzlePos > 0) {
            val smoothScroller = object : LinearSmoothScroller(this) {
                override fun getVerticalSnapPreference(): Int {
                    return SNAP_TO_START
                }
            }
            smoothScroller.targetPosition = newPuzzlePos
            rv.layoutManager?.startSmoothScroll(smoothScroller)
        }
    }

    /**
     * Only the easy, medium and hard tabs are matched by id, so any other clicked view lands in
     * the expert branch. Tapping the tab that is already selected does nothing: there is no log
     * and no reload.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.tvEasy -> if (selectedLevel != DifficultyLevel.EASY) {
                GoogleAnalytics.logEventWithCategory("EasyLevelButtonClick", "DifficultySelectionScreen", "EasyLevelButtonClick", "EasyLevelButtonClick")
                selectDifficulty(DifficultyLevel.EASY)
            }
            R.id.tvMedium -> if (selectedLevel != DifficultyLevel.MEDIUM) {
                GoogleAnalytics.logEventWithCategory("MediumLevelButtonClick", "DifficultySelectionScreen", "MediumLevelButtonClick", "MediumLevelButtonClick")
                selectDifficulty(DifficultyLevel.MEDIUM)
            }
            R.id.tvHard -> if (selectedLevel != DifficultyLevel.HARD) {
                GoogleAnalytics.logEventWithCategory("HardLevelButtonClick", "DifficultySelectionScreen", "HardLevelButtonClick", "HardLevelButtonClick")
                selectDifficulty(DifficultyLevel.HARD)
            }
            else -> if (selectedLevel != DifficultyLevel.EXPERT) {
                GoogleAnalytics.logEventWithCategory("ExpertLevelButtonClick", "DifficultySelectionScreen", "ExpertLevelButtonClick", "ExpertLevelButtonClick")
                selectDifficulty(DifficultyLevel.EXPERT)
            }
        }
    }
}
