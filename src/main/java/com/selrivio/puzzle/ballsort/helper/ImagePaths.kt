/*
 * Builds an asset folder path from a density bucket name; "xhdpi" gives puzzle_images/xhdpi/.
 */
package com.selrivio.puzzle.ballsort.helper

object ImagePaths {
    fun getImagePath(resolution: String): String {
        return "puzzle_images/$resolution/"
    }
}
