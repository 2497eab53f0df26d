package com.lorvalio.core.util

import android.os.SystemClock

/**
 * Double-press detection.
 */
object ClickUtil {

    const val DOUBLE_CLICK_MS = 2000L

    private var lastClick = 0L

    /** True when this press follows the one before within DOUBLE_CLICK_MS. */
    fun isDoubleClick(): Boolean {
        // elapsedRealtime ignores changes to the wall clock.
        val now = SystemClock.elapsedRealtime()
        val double = lastClick != 0L && now - lastClick < DOUBLE_CLICK_MS
        // Reset after a double, so presses at 0, 1500 and 2500 ms give false, true, false. The
        // state is shared by every caller.
        lastClick = if (double) 0L else now
        return double
    }
}
