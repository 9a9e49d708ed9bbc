/*
 * Puzzle status enum with a fixed integer id and text per entry, looked up by id through a map
 * filled once when the companion initializes.
 */
package com.selrivio.puzzle.ballsort.model

enum class PuzzleStatus private constructor(private val id: Int, private val description: String) {
    NEW(1, "New"), ACTIVE(2, "Active"), INACTIVE(3, "InActive");

    fun description(): String {
        // strip characters <= ' ' from both ends
        return description.trim { it <= ' ' }
    }

    fun id(): Int {
        return id
    }

    companion object {
        private val types = HashMap<Int?, PuzzleStatus?>()
        /**
         * Returns null for an id with no entry, e.g. valueOf(4), while valueOf(2) gives ACTIVE.
         */
        fun valueOf(id: Int): PuzzleStatus? {
            return types[id]
        }

        init {
            for (type in values()) {
                // Two entries sharing an id would make the class fail to initialize on first use.
                if (types[type.id()] != null) {
                    throw RuntimeException("Duplicate id: " + type.id())
                }
                types[type.id()] = type
            }
        }
    }
}
