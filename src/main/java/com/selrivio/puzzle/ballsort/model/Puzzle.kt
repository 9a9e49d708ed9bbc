/*
 * Mutable puzzle record whose tube contents are lists of ball ids, with difficulty and status
 * exposed as integer ids but stored as enum references. Both id getters use !!, so reading one
 * before it is set, or after setting an id that valueOf cannot map, throws.
 */
package com.selrivio.puzzle.ballsort.model

class Puzzle {
    var id:String? = null
    var data = ArrayList<ArrayList<Int>>()
    var isMasked:Boolean = false
    var difficultyLevelId: Int
        get() = difficultyLevel!!.id()
        set(id) {
            difficultyLevel = DifficultyLevel.valueOf(id)
        }
    private var difficultyLevel: DifficultyLevel? = null
    var bestSolution = 0
    var statusId: Int
        get() = status!!.id()
        set(id) {
            status = PuzzleStatus.valueOf(id)
        }
    private var status: PuzzleStatus? = null
    var isPuzzleUnlocked = false
    var creationTime: Long = 0
    var lastModificationTime: Long = 0
}
