/*
 * Immutable position info for showing a puzzle: its number, nullable neighbouring puzzle ids and
 * the total count.
 */
package com.selrivio.puzzle.ballsort.model

class PuzzleDisplayData(val puzzleNum: Int,
                        val nextPuzzleId:String?,
                        val previousPuzzleId:String?,
                        val totalPuzzles:Int) {
}
