package com.selrivio.puzzle.ballsort.view.activity

import com.selrivio.puzzle.ballsort.board.GamePlayEvents

/** Game play callback that does nothing when called. */
class IgnoredGamePlayCallback : GamePlayEvents.GamePlayCallback {
    /**
     * The completion event is dropped; no state changes when it fires.
     */
    override fun onComplete() {}
}
