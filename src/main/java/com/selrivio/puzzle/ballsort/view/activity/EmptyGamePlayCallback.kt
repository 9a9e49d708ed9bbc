package com.selrivio.puzzle.ballsort.view.activity

import com.selrivio.puzzle.ballsort.board.GamePlayEvents

/** Game play callback that does nothing when called. */
class EmptyGamePlayCallback : GamePlayEvents.GamePlayCallback {
    /**
     * Empty body: completion is ignored and nothing happens after a game ends.
     */
    override fun onComplete() {}
}
