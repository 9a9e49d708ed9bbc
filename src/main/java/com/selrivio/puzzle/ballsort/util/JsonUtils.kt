package com.selrivio.puzzle.ballsort.util

import java.security.InvalidKeyException

object JsonUtils {
    /**
     * The bundled puzzle sets are encrypted, and this build ships no key to read them. The key
     * exception sends loadDefaultPuzzles to its fallback: the sets are marked done and the puzzles
     * come from the puzzle server.
     */
    fun decrypt(encrypted: String): String {
        throw InvalidKeyException("No key for the bundled puzzle sets")
    }
}
