/*
 * Pairs a ball's colour id and masked flag with its on-board view, and picks which drawable the
 * ball shows.
 */
package com.selrivio.puzzle.ballsort.model

import android.graphics.Point
import android.view.View
import android.view.ViewGroup
import com.selrivio.puzzle.ballsort.R

class Ball(val id: Int, var isMasked: Boolean) {
    /**
     * Stays null until addBallWithView stores the view.
     */
    var ballView: View? = null
    /**
     * Makes the view a d-by-d square, with d truncated (47.9 gives 47), and places it at
     * startPoint before attaching it to boardView. The view must already have layout params, or
     * the first line throws.
     */
    fun addBallWithView(view: View, boardView: ViewGroup, d: Double, startPoint: Point) {
        val layoutParams: ViewGroup.LayoutParams = view.layoutParams
        layoutParams.width = d.toInt()
        layoutParams.height = d.toInt()
        view.layoutParams = layoutParams
        ballView = view
        view.x = startPoint.x.toFloat()
        view.y = startPoint.y.toFloat()
        boardView.addView(view)
    }

    fun getImageById(showMasked: Boolean): Int {
        // The masked image is used only when the caller asks for it and this ball is masked;
        // otherwise the colour shows.
        if (showMasked && isMasked) return R.drawable.masked_ball
        // Ids 0 to 16 each map to their own colour, and every other id, including negatives, falls
        // through to lime.
        return when (id) {
            0 -> R.drawable.red_ball
            1 -> R.drawable.blue_ball
            2 -> R.drawable.cyan_ball
            3 -> R.drawable.yellow_ball
            4 -> R.drawable.magenta_ball
            5 -> R.drawable.green_ball
            6 -> R.drawable.purple_ball
            7 -> R.drawable.orange_ball
            8 -> R.drawable.mint_ball
            9 -> R.drawable.dark_green_ball
            10 -> R.drawable.grey_ball
            11 -> R.drawable.pink_ball
            12 -> R.drawable.brown_ball
            13 -> R.drawable.navyblue_ball
            14 -> R.drawable.maroon_ball
            15 -> R.drawable.olive_ball
            16 -> R.drawable.apricot_ball
            else -> R.drawable.lime_ball
        }
    }

    fun id(): Int {
        return id
    }

}
