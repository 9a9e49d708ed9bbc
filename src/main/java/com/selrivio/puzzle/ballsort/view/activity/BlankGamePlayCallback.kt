package com.selrivio.puzzle.ballsort.view.activity

import com.selrivio.puzzle.ballsort.board.GamePlayEvents

/** Game play callback that does nothing when called. */
class BlankGamePlayCallback : GamePlayEvents.GamePlayCallback {
    /**
     * Nothing runs on completion; this callback has no effects at all.
     */
    override fun onComplete() {}
}
