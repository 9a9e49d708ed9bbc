/*
 * Models one tube as a stack of balls whose top is the last list element, with capacity MAX_BALLS.
 * pushBall applies the sorting rule through canAddBall, pushBallOnUndo adds with no check, and
 * popBall removes the top. isSolved reports the finished state for a single tube. startPoint must
 * be set before calculateBallStartPoint, addTubeWithView or addCelebration, since each
 * dereferences it with !!.
 */
package com.selrivio.puzzle.ballsort.model

import android.graphics.Point
import android.view.View
import android.view.ViewGroup

class Tube(var id: Int, val balls: ArrayList<Ball>) {
    var tubeView: View? = null
    var startPoint:Point? = null

    fun pushBall(ball: Ball):Boolean{
        if(canAddBall(ball)){
            balls.add(ball)
            return true
        }
        return false
    }

    fun pushBallOnUndo(ball: Ball):Boolean{
        balls.add(ball)
        return true
    }

    /**
     * Example: startPoint (100,200), ballWidth 10, tubeHeight 50, ballRadius 20, ballGap 5 and
     * index 0 give pushBallAt 3 and Point(110, 325), while index 3 gives Point(110, 250).
     */
    fun calculateBallStartPoint(index:Int, ballRadius: Double, ballWidth:Double, tubeHeight: Double, ballGap:Double): Point {
        val xMax = startPoint!!.x
        val yMax = startPoint!!.y
        // Lower indexes get larger offsets, so index 0 sits lowest on screen.
        val pushBallAt = (MAX_BALLS - (index + 1)).toDouble()
        val initialX = (xMax + ballWidth).toInt()
        val targetY = (yMax + tubeHeight + (pushBallAt * (ballRadius + ballGap))).toInt()
        return Point(initialX, targetY)
    }

    fun topBall(): Ball? {
        return if (balls.size>0) balls[balls.size - 1] else null
    }

    fun isHomogenous(): Boolean {
        if (balls.size > 0) {
            val toMatch = balls[0].id
            balls.forEach { if (toMatch != it.id) return false }
        }
        return true
    }

    /**
     * An empty tube counts as solved, and so does a full tube of four balls with one id, but three
     * matching balls do not.
     */
    fun isSolved(): Boolean {
        return isEmpty() || ( isFull() && isHomogenous())
    }

    fun isEmpty(): Boolean {
        return balls.size == 0
    }

    fun isNotEmpty(): Boolean {
        return balls.size > 0
    }

    fun isFull(): Boolean {
        return balls.size ==MAX_BALLS
    }

    fun isNotFull(): Boolean {
        return balls.size < MAX_BALLS
    }

    fun popBall(): Ball? {
        return  if(balls.size > 0) balls.removeAt(balls.size - 1) else null
    }

    fun addTubeWithView(view: View, boardView: ViewGroup, tubeWidth: Double, tubeHeight: Double){
        val layoutParams = view.layoutParams
        layoutParams.height = tubeHeight.toInt()
        layoutParams.width = tubeWidth.toInt()
        view.layoutParams = layoutParams
        view.x = startPoint!!.x.toFloat()
        view.y = startPoint!!.y.toFloat()
        // The view is kept in tubeView, which addCelebration does not do.
        tubeView = view
        boardView.addView(view)
    }

    fun addCelebration(view: View, boardView: ViewGroup, width: Double, height: Double){
        val layoutParams = view.layoutParams
        layoutParams.height = height.toInt()
        layoutParams.width = width.toInt()
        view.layoutParams = layoutParams
        view.x = startPoint!!.x.toFloat()
        view.y = startPoint!!.y.toFloat()
        boardView.addView(view)
    }

    /**
     * Copies the balls into new Ball objects with the same id and isMasked; tubeView and
     * startPoint are not carried over.
     */
    fun clone(): Tube {
        val newTube = Tube(id, ArrayList())
        balls.forEach {
            newTube.balls.add(Ball(it.id,it.isMasked))
        }
        return newTube
    }

    fun canAddBall(ball: Ball):Boolean {
            if (isEmpty()) return true
            // A non-empty tube accepts a ball only when it is not full and its top ball has the
            // same id; the -1 fallback is never reached because the tube is not empty.
            return !isFull() && topBall()?.id ?: -1 == ball.id

    }

    companion object {
        const val MAX_BALLS: Int = 4
    }
}
