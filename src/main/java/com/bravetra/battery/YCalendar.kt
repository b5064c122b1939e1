/*
 * Wraps one mutable java.util.Calendar, so addDate and setHMS move the same moment that the
 * getters and format read. For example, addDate(1) then setHMS(7, 0, 0) gives tomorrow at
 * 07:00:00.000.
 */
package com.bravetra.battery

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * One moment in the local time zone, now when made. dayOfWeek follows java.util.Calendar
 * (1 Sunday ... 7 Saturday).
 */
class YCalendar {
    private val cal: Calendar = Calendar.getInstance()

    /**
     * Patterns to pass to format; SimpleDateFormat reads MM, dd and mm as month, day and minute.
     */
    val dayStr = "MM월 dd일"
    val minuteStr = "mm분"

    val dayOfWeek: Int
        get() = cal.get(Calendar.DAY_OF_WEEK)

    val date: Int
        get() = cal.get(Calendar.DAY_OF_MONTH)

    var timeInMillis: Long
        get() = cal.timeInMillis
        set(value) {
            cal.timeInMillis = value
        }

    fun format(pattern: String): String {
        return SimpleDateFormat(pattern, Locale.KOREA).format(cal.time)
    }

    fun addDate(days: Int) {
        cal.add(Calendar.DATE, days)
    }

    fun setHMS(hour: Int, minute: Int, second: Int) {
        cal.set(Calendar.HOUR_OF_DAY, hour)
        cal.set(Calendar.MINUTE, minute)
        cal.set(Calendar.SECOND, second)
        // Zeroing milliseconds makes setHMS(0, 0, 0) land exactly on midnight, so the result
        // equals a Calendar built the same way.
        cal.set(Calendar.MILLISECOND, 0)
    }
}
