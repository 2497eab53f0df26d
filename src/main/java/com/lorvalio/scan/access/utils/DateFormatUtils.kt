package com.lorvalio.scan.access.utils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Both use the device's default time zone; Locale.US keeps the digits Western, and the day ends at
 * 23:59:59.000.
 */
object DateFormatUtils {

    /** The day, and with withTime its hour and minute, for showing. */
    fun formatTime(millis: Long, withTime: Boolean): String =
        SimpleDateFormat(if (withTime) "yyyy-MM-dd HH:mm" else "yyyy-MM-dd", Locale.US).format(Date(millis))

    /** The last second of today. */
    fun getDayOverTime(): Long = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 23)
        set(Calendar.MINUTE, 59)
        set(Calendar.SECOND, 59)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis
}
