/*
 * Counts down from timerTime milliseconds, ticking once per second. On each tick it writes the
 * remaining time as HH:MM:SS into the countdown TextView found inside the given view. Finishing
 * does nothing.
 */
package com.selrivio.puzzle.ballsort.view.activity

import android.os.CountDownTimer
import android.view.View
import android.widget.TextView

import com.selrivio.puzzle.ballsort.ViewIds

/** Countdown timer that shows the remaining time as HH:MM:SS in the given view. */
class HomeCountdownTimer(
    private val view: View,
    timerTime: Long
) : CountDownTimer(timerTime, 1000) {

    override fun onTick(millisUntilFinished: Long) {
        // Hours are not wrapped at 24, and values of 10 or more are shown as they are. Example:
        // 3,725,000 ms gives 1 h, 2 min and 5 s, which is shown as "01:02:05".
        val seconds = millisUntilFinished / 1000 % 60
        val hours = millisUntilFinished / 3600000
        val minutes = millisUntilFinished / 60000 % 60
        val text = (if (hours > 9) hours else "0$hours").toString() +
                ':' + (if (minutes > 9) minutes else "0$minutes") +
                ':' + if (seconds > 9) seconds else "0$seconds"
        view.findViewById<TextView>(ViewIds.countdownText).text = text
    }

    override fun onFinish() {}
}
