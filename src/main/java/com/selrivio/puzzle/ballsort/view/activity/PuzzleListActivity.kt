/*
 * Shows a 4-column grid of the active puzzles for one difficulty level, read from the intent extra
 * and defaulting to EASY. Each onResume reloads the user's per-puzzle data. On the first resume it
 * builds the adapter and smooth-scrolls to the first puzzle not yet won; on later resumes it only
 * refreshes the existing adapter's data.
 */
package com.selrivio.puzzle.ballsort.view.activity

import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import com.selrivio.puzzle.ballsort.R
import com.selrivio.puzzle.ballsort.ViewIds
import com.selrivio.puzzle.ballsort.adapter.PuzzleAdapter
import com.selrivio.puzzle.ballsort.helper.analytics.GoogleAnalytics
import com.selrivio.puzzle.ballsort.database.PuzzleRepository
import com.selrivio.puzzle.ballsort.model.DifficultyLevel
import com.google.android.gms.ads.AdView

class PuzzleListActivity : ImmersiveActivity() {

    companion object {
        private const val extraDisplayLevelId = "EXTRA_DISPLAY_LEVEL_ID"
    }

    private lateinit var difficultyLevel: DifficultyLevel
    /**
     * Stays null until the first onResume, which is how that method tells the first display apart
     * from a refresh.
     */
    private var adapter: PuzzleAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_puzzle_list)
        GoogleAnalytics.logSelectItem("PuzzleListScreen")
        // valueOf maps the intent's integer id back to a level; with no extra, EASY's id is used.
        difficultyLevel =
            DifficultyLevel.valueOf(
                intent.getIntExtra(
                    extraDisplayLevelId,
                    DifficultyLevel.EASY.id(),
                ),
            )
        findViewById<RecyclerView>(R.id.rvPuzzles).apply {
            layoutManager = GridLayoutManager(this@PuzzleListActivity, 4)
            setHasFixedSize(true)
        }
    }

    override fun onDestroy() {
        findViewById<AdView>(ViewIds.adView).destroy()
        super.onDestroy()
    }

    override fun onPause() {
        findViewById<AdView>(ViewIds.adView).pause()
        super.onPause()
    }

    /**
     * The banner resumes after super.onResume, mirroring onPause, which pauses it before super.
     */
    override fun onResume() {
        super.onResume()
        findViewById<AdView>(ViewIds.adView).resume()
        val puzzleList = PuzzleRepository.getActivePuzzles(difficultyLevel)
        // Every active puzzle must have a non-null id here, or the !! throws.
        val puzzleIds = puzzleList.mapTo(arrayListOf()) { it.id!! }
        // On a return visit, only the user data is replaced and the whole grid is redrawn, so the
        // scroll position is kept.
        adapter?.also {
            it.setUserData(PuzzleRepository.getUserPuzzleDataMap(puzzleIds))
            it.notifyDataSetChanged()
        } ?: run {
            var puzzleToScroll = 0
            val puzzleUserDataMap = PuzzleRepository.getUserPuzzleDataMap(puzzleIds)
            // Scroll to the first puzzle that has not been won yet
            for ((index, puzzle) in puzzleList.withIndex()) {
                // A puzzle with no stored data counts as 0 wins; for example, win counts [2, 0, 1]
                // give index 1.
                if ((puzzleUserDataMap[puzzle.id]?.winCount ?: 0) <= 0) {
                    puzzleToScroll = index
                    break
                }
            }
            adapter = PuzzleAdapter(
                puzzleList,
                difficultyLevel,
                puzzleUserDataMap,
                this,
            )
            findViewById<RecyclerView>(ViewIds.recyclerView).adapter = adapter

            // Index 0 means either the first puzzle is unwon or every puzzle is won, and in both
            // cases the grid stays at the top.
            if (puzzleToScroll > 0) {
                object : LinearSmoothScroller(this) {
                    /**
                     * SNAP_TO_START lines the target puzzle's row up with the top of the grid
                     * instead of scrolling it just into view.
                     */
                    override fun getVerticalSnapPreference() = SNAP_TO_START
                }.also { smoothScroller ->
                    smoothScroller.targetPosition = puzzleToScroll
                    findViewById<RecyclerView>(ViewIds.recyclerView)
                        .layoutManager?.startSmoothScroll(smoothScroller)
                }
            }
        }
    }
}
