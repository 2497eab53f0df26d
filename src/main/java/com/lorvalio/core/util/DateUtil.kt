package com.lorvalio.core.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Dates as text whose order is the order of time ("yyyy-MM-dd HH:mm:ss").
 */
object DateUtil {

    /**
     * Locale.US keeps ASCII digits; the time zone is the device's.
     */
    fun format(millis: Long): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(millis))
}
