/*
 * Turns raw cached puzzle records into Puzzle objects. Each one copies the record's fields, is
 * marked active, and reuses its creation time as its last modification time.
 */
package com.selrivio.puzzle.ballsort.model

class CachedPuzzleHolder {
    var puzzles: List<PuzzleTemp>? = null

    fun buildPuzzles(): List<Puzzle> {
        val puzzles: MutableList<Puzzle> = ArrayList()
        // A null or empty source list gives an empty list, never null.
        if (this.puzzles != null && this.puzzles!!.isNotEmpty()) {
            for (t: PuzzleTemp in this.puzzles!!) {
                val puzzle = Puzzle()
                puzzle.id = t.id
                puzzle.difficultyLevelId = t.difficultyLevelId
                puzzle.creationTime = t.creationTime
                puzzle.lastModificationTime = t.creationTime
                puzzle.statusId = PuzzleStatus.ACTIVE.id()
                puzzle.bestSolution = t.bestSolution
                puzzle.isMasked = t.isMasked
                puzzle.data = t.data
                puzzles.add(puzzle)
            }
        }

        return puzzles
    }

    /**
     * Plain holder whose fields all have defaults, so an instance filled from partial data still
     * converts.
     */
    class PuzzleTemp {
        var data = ArrayList<ArrayList<Int>>()
        var id: String? = null
        var bestSolution: Int = 0
        var difficultyLevelId: Int = 0
        var isMasked: Boolean = false
        var creationTime: Long = 0

    }
}
