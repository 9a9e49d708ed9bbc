package com.selrivio.puzzle.ballsort.view.activity

import com.selrivio.puzzle.ballsort.board.GamePlayEvents

/** Game play callback that does nothing when called. */
class IdleGamePlayCallback : GamePlayEvents.GamePlayCallback {
    /**
     * Does nothing on completion; suits places where no follow-up action is wanted.
     */
    override fun onComplete() {}
}
