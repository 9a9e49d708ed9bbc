/*
 * Per-puzzle user statistics that can be created empty, built through the fluent Builder, or
 * merged from another copy with consume. consume never lowers a count or timestamp and keeps the
 * better move record, so merging two copies in either order gives the same stats.
 */
package com.selrivio.puzzle.ballsort.model

class UserPuzzleData {
    var id:String? = null
    var winCount = 0
    var loseCount = 0
    var bestMoveRecord = 0
    var upSyncPending: Boolean = false
    var lastModificationTime: Long = 0

    constructor() {}
    constructor(builder: Builder) {
        id = builder.id
        winCount = builder.winCount
        loseCount = builder.loseCount
        bestMoveRecord = builder.bestMoveRecord
        upSyncPending = builder.upSyncPending
        lastModificationTime = builder.lastModificationTime
    }

    /**
     * Merges ch into this object in place, leaving id untouched.
     */
    fun consume(ch: UserPuzzleData) {
        if (winCount < ch.winCount) {
            winCount = ch.winCount
        }
        if (loseCount < ch.loseCount) {
            loseCount = ch.loseCount
        }

        // A value of 0 means no record: this 0 with ch 12 gives 12, this 10 with ch 12 keeps 10,
        // and ch 0 leaves this unchanged.
        if (ch.bestMoveRecord != 0 && (this.bestMoveRecord == 0 || this.bestMoveRecord > ch.bestMoveRecord)) {
            this.bestMoveRecord = ch.bestMoveRecord
        }

        if (lastModificationTime < ch.lastModificationTime) {
            lastModificationTime = ch.lastModificationTime
        }
        // A pending upload on either copy stays pending after the merge.
        upSyncPending = upSyncPending || ch.upSyncPending
    }

    class Builder {
        var id: String? = null
        var winCount = 0
        var loseCount = 0
        var bestMoveRecord = 0
        var upSyncPending = false
        var lastModificationTime: Long = 0

        fun id(id: String?): Builder {
            this.id = id
            return this
        }

        fun winCount(winCount: Int): Builder {
            this.winCount = winCount
            return this
        }

        fun loseCount(loseCount: Int): Builder {
            this.loseCount = loseCount
            return this
        }

        fun bestMoveRecord(bestMoveRecord: Int): Builder {
            this.bestMoveRecord = bestMoveRecord
            return this
        }

        fun upSyncPending(upSyncPending: Boolean): Builder {
            this.upSyncPending = upSyncPending
            return this
        }

        fun lastModificationTime(lastModificationTime: Long): Builder {
            this.lastModificationTime = lastModificationTime
            return this
        }

        /**
         * Copies every builder field into a new object, and unset fields keep their defaults of
         * null, 0 or false.
         */
        fun build(): UserPuzzleData {
            return UserPuzzleData(this)
        }
    }
}
