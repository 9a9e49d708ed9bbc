/*
 * Immutable snapshot of an unfinished game: a puzzle id, its move list, and one list of ball ids
 * per tube.
 */
package com.selrivio.puzzle.ballsort.model

class PausedGame(val puzzleId: String, val moveHistory: ArrayList<Move>, val data: ArrayList<ArrayList<Int>>)
