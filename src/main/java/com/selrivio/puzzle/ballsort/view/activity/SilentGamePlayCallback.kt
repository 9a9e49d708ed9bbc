package com.selrivio.puzzle.ballsort.view.activity

import com.selrivio.puzzle.ballsort.board.GamePlayEvents

/** Game play callback that does nothing when called. */
class SilentGamePlayCallback : GamePlayEvents.GamePlayCallback {
    /**
     * Completion passes with no action, logging or navigation from this callback.
     */
    override fun onComplete() {}
}
