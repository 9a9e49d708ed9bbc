/*
 * Shows one difficulty level's puzzles as RecyclerView rows. A won puzzle gets a different
 * background and text colour, and a locked puzzle shows a lock icon instead of a title. Won state
 * comes from a map of per-puzzle user data keyed by puzzle id, which setUserData can replace.
 * Tapping an unlocked row logs an analytics event and opens PuzzleGamePlayActivity with that
 * puzzle's id.
 */
package com.selrivio.puzzle.ballsort.adapter

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.selrivio.puzzle.ballsort.R
import com.selrivio.puzzle.ballsort.ViewIds
import com.selrivio.puzzle.ballsort.helper.ImagePaths
import com.selrivio.puzzle.ballsort.helper.analytics.GoogleAnalytics
import com.selrivio.puzzle.ballsort.model.DifficultyLevel
import com.selrivio.puzzle.ballsort.model.Puzzle
import com.selrivio.puzzle.ballsort.model.UserPuzzleData
import com.selrivio.puzzle.ballsort.view.activity.PuzzleGamePlayActivity
import com.selrivio.puzzle.ballsort.view.utils.ClickHandler

class PuzzleAdapter(
    private val puzzles: List<Puzzle>,
    private val difficultyLevel: DifficultyLevel,
    userDataMap: Map<String, UserPuzzleData>,
    val context: Context
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Nullable so that setUserData can store null, but onBindViewHolder asserts it is non-null, so
     * it must hold a map whenever rows are bound.
     */
    private var userDataMap: Map<String, UserPuzzleData>? = userDataMap

    init {
        val densityBucket: String = ClickHandler.getDensityBucket(context)
        ImagePaths.getImagePath(densityBucket)
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutId = R.layout.puzzle_row
        val view = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
        return PuzzleViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val puzzle = puzzles.get(position)
        val puzzleViewHolder = holder as PuzzleViewHolder

        val userData: Map<String, UserPuzzleData> = this.userDataMap!!
        val puzzleId = puzzle.id
        // A puzzle with no entry in the map is styled as not won, the same as a win count of 0.
        val puzzleUserData = userData.get(puzzleId)

        // Both branches set the background and the colour, so a recycled row never keeps the won
        // style of the puzzle it showed before.
        if (puzzleUserData != null && puzzleUserData.winCount > 0) {
            puzzleViewHolder.titleView.setBackgroundResource(R.drawable.puzzle_bg_win)
            puzzleViewHolder.titleView.setTextColor(Color.parseColor("#7f4913"))
        } else {
            puzzleViewHolder.titleView.setBackgroundResource(R.drawable.puzzle_bg)
            puzzleViewHolder.titleView.setTextColor(Color.parseColor("#6d6d7c"))
        }

        if (!puzzle.isPuzzleUnlocked) {
            puzzleViewHolder.lockIcon.setVisibility(View.VISIBLE)
            // A reused row drops the title and click action of the puzzle it showed before.
            puzzleViewHolder.titleView.setText("")
            puzzleViewHolder.layout.setOnClickListener(null)
        } else {
            puzzleViewHolder.lockIcon.setVisibility(View.GONE)
            // Titles are 1-based list positions, not puzzle ids: the row at position 0 shows 1.
            puzzleViewHolder.titleView.setText((position + 1).toString())
            // The click lambda captures this bind's position and puzzle, and each later bind of
            // the row replaces it.
            puzzleViewHolder.layout.setOnClickListener { v ->
                GoogleAnalytics.logEventWithCategory(
                    "PuzzleClicked",
                    "PuzzleList",
                    "DifficultySelectionScreen",
                    difficultyLevel.puzzlePrefix() + (position + 1).toString() + "$"
                )
                val intent = Intent(
                    context,
                    PuzzleGamePlayActivity::class.java
                )
                intent.putExtra(PuzzleGamePlayActivity.getPuzzleIdKey(), puzzle.id)
                context.startActivity(intent)
            }
        }
    }

    override fun getItemCount(): Int {
        return puzzles.size
    }

    /**
     * Nothing here notifies the RecyclerView, so rows already on screen keep their old styling
     * until they are bound again.
     */
    fun setUserData(userData: Map<String, UserPuzzleData>?) {
        this.userDataMap = userData
    }

    /**
     * Holds the three views that onBindViewHolder changes, looked up once per inflated row so that
     * each bind reuses them.
     */
    class PuzzleViewHolder(itemView: View) : RecyclerView.ViewHolder(
        itemView
    ) {
        val layout: ConstraintLayout
        val titleView: TextView
        val lockIcon: ImageView

        init {
            titleView = itemView.findViewById<TextView>(ViewIds.tv_title)
            lockIcon = itemView.findViewById<ImageView>(ViewIds.iv_Lock)
            itemView.findViewById<ConstraintLayout>(ViewIds.cl_stars)
            itemView.findViewById<ImageView>(ViewIds.star_01)
            itemView.findViewById<ImageView>(ViewIds.star_02)
            itemView.findViewById<ImageView>(ViewIds.star_03)
            itemView.findViewById<ImageView>(ViewIds.star_1)
            itemView.findViewById<ImageView>(ViewIds.star_2)
            itemView.findViewById<ImageView>(ViewIds.star_3)
            layout = itemView.findViewById<ConstraintLayout>(ViewIds.cv_puzzle)
        }
    }
}
