/*
 * Single-method interface, usable as a lambda, that takes any number of non-null arguments.
 */
package com.selrivio.puzzle.ballsort.model

fun interface Callback {
    fun call(vararg args: Any)
}
