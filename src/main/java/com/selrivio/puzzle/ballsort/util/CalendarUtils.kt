package com.selrivio.puzzle.ballsort.util

import java.util.Calendar
import java.util.Calendar.HOUR_OF_DAY
import java.util.Calendar.MILLISECOND
import java.util.Calendar.MINUTE
import java.util.Calendar.SECOND
import java.util.Calendar.getInstance
import java.util.concurrent.TimeUnit

object CalendarUtils {
    fun validateCalendar(calendar: Calendar) {
        // this method modifies the instance, recomputing its internal time
        // fields from the current milliseconds and recalculating the milliseconds
        // from the time fields.
        calendar.timeInMillis
    }

    fun daysBetween(startDate: Calendar, endDate: Calendar): Long {
        //Make sure we don't change anything in the parameters
        val cal1 = calendarFromMillis(startDate.timeInMillis)
        val cal2 = calendarFromMillis(endDate.timeInMillis)

        // Normalise times
        truncateToDay(cal1)
        truncateToDay(cal2)

        // And get the difference! Rounded, as a daylight saving change makes a day 23 or 25 hours long
        val milliseconds = cal2.timeInMillis - cal1.timeInMillis
        return Math.round(milliseconds.toDouble() / TimeUnit.DAYS.toMillis(1))
    }

    fun calendarFromMillis(millis: Long): Calendar {
        val calendar = getInstance()
        calendar.timeInMillis = millis
        return calendar
    }

    /**
     * Resets the time-of-day fields of [cal] to their minimum values.
     */
    fun truncateToDay(cal: Calendar) {
        cal[HOUR_OF_DAY] = cal.getMinimum(HOUR_OF_DAY)
        cal[MINUTE] = cal.getMinimum(MINUTE)
        cal[SECOND] = cal.getMinimum(SECOND)
        cal[MILLISECOND] = cal.getMinimum(MILLISECOND)
        validateCalendar(cal)
    }
}
