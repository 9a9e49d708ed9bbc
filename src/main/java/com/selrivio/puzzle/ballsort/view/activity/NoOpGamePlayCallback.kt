package com.selrivio.puzzle.ballsort.view.activity

import com.selrivio.puzzle.ballsort.board.GamePlayEvents

/** Game play callback that does nothing when called. */
class NoOpGamePlayCallback : GamePlayEvents.GamePlayCallback {
    /**
     * onComplete ignores the event, so finishing a game triggers nothing here.
     */
    override fun onComplete() {}
}
