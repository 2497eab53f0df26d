package com.lorvalio.scan.access.utils

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Parsing uses the device's default time zone.
 */
object DateUtils {

    /**
     * Milliseconds of a date written by DateUtil.format; without seconds they are left out of
     * the reading. 0 when the text is not such a date.
     */
    fun toMillis(date: String?, withSeconds: Boolean): Long {
        // parse reads from the start and ignores trailing text, so seconds after the minutes are
        // dropped.
        val pattern = if (withSeconds) "yyyy-MM-dd HH:mm:ss" else "yyyy-MM-dd HH:mm"
        // A null date or unparsable text both end in the 0 fallback.
        return runCatching { SimpleDateFormat(pattern, Locale.US).parse(date!!)!!.time }.getOrDefault(0L)
    }
}
