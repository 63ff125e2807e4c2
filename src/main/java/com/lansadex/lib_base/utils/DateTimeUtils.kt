/*
 * Converts between epoch milliseconds and text or calendar fields using the device's default time
 * zone and locale; only the mm:ss form uses a fixed US format.
 */
package com.lansadex.lib_base.utils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object DateTimeUtils {
    /** Milliseconds as "mm:ss". */
    fun toTime(time: Long): String {
        val seconds = time / 1000
        // Minutes are not wrapped into hours, e.g. 3725000 ms is 3725 s and shows as "62:05".
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60)
    }

    @JvmName("longToTime")
    fun Long.toTime(): String = toTime(this)

    fun toDateTime(time: Long, pattern: String): String =
        SimpleDateFormat(pattern, Locale.getDefault()).format(Date(time))

    fun toTimestamp(time: String, pattern: String): Long =
        SimpleDateFormat(pattern, Locale.getDefault()).parse(time)?.time ?: 0L

    fun toYear(time: Long) = field(time, Calendar.YEAR)

    /**
     * Calendar.MONTH counts from 0, so 1 is added to give 1..12.
     */
    fun toMonth(time: Long) = field(time, Calendar.MONTH) + 1

    fun toDay(time: Long) = field(time, Calendar.DAY_OF_MONTH)

    private fun field(time: Long, unit: Int) = Calendar.getInstance().apply { timeInMillis = time }.get(unit)
}
