package com.selrivio.puzzle.ballsort.model

enum class PuzzleStatus private constructor(private val id: Int, private val description: String) {
    NEW(1, "New"), ACTIVE(2, "Active"), INACTIVE(3, "InActive");

    fun description(): String {
        val value = description
        var startIndex = 0
        var endIndex = value.length - 1
        var startFound = false
        // strip characters <= ' ' from both ends
        while (startIndex <= endIndex) {
            val index = if (!startFound) startIndex else endIndex
            val match = value[index] <= ' '
            if (!startFound) {
                if (!match) startFound = true else startIndex += 1
            } else {
                if (!match) break
                endIndex -= 1
            }
        }

        return value.subSequence(startIndex, endIndex + 1).toString()
    }

    fun id(): Int {
        return id
    }

    companion object {
        private val types = HashMap<Int?, PuzzleStatus?>()
        fun valueOf(id: Int): PuzzleStatus? {
            return types[id]
        }

        init {
            for (type in values()) {
                if (types[type.id()] != null) {
                    throw RuntimeException("Duplicate id: " + type.id())
                }
                types[type.id()] = type
            }
        }
    }
}
