package com.selrivio.puzzle.ballsort.view.utils

class DotsAnimator(internal val view: DotsProgressBar) : Runnable {

    override fun run() {
        view.currentDot += view.direction
        // Below zero, the fill turns around at dot 1 and heads right.
        if (view.currentDot < 0) {
            view.currentDot = 1
            view.direction = 1
        } else if (view.currentDot > (view.dotsCount - 1)) {
            // With fewer than two dots there is no room to bounce, so it stays on dot 0.
            if (view.dotsCount - 2 >= 0) {
                view.currentDot = view.dotsCount - 2
                view.direction = -1
            } else {
                view.currentDot = 0
                view.direction = 1
            }
        }
        view.invalidate()
        // Reposts itself every 300 ms until removed from the handler.
        view.handler.postDelayed(this, 300)
    }

}
