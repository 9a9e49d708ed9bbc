/*
 * Immutable pair of an email and feedback text, neither nullable.
 */
package com.selrivio.puzzle.ballsort.model

class FeedbackData(val email: String, val feedback: String)
