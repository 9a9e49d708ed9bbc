/*
 * Four game states. Only WON and LEFT count as finished, so NONE and IN_PROCESS both report
 * isGameFinished as false.
 */
package com.selrivio.puzzle.ballsort.model

enum class GameResult {
    NONE {
        override val isGameFinished: Boolean
            get() = false
    },
    IN_PROCESS {
        override val isGameFinished: Boolean
            get() = false
    },
    WON {
        override val isGameFinished: Boolean
            get() = true
    },
    LEFT {
        override val isGameFinished: Boolean
            get() = true
    };

    abstract val isGameFinished: Boolean
}
