/*
 * Records one move as source tube, target tube and ball id, each defaulting to -1 when unset.
 */
package com.selrivio.puzzle.ballsort.model

class Move(var fromTube: Int = -1, var toTube: Int = -1, var ballId: Int = -1 ) {
}
