package com.lorvalio.core.util

import android.content.Context
import androidx.fragment.app.Fragment

/**
 * Sizes that depend on the screen.
 */
object StatusBarUtils {

    fun getStatusBarHeight(context: Context): Int {
        val id = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        // Returns 0 when the framework has no such dimension, so callers pad by 0.
        return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
    }

    /** Side of the access QR code: three fifths of the screen's narrower side. */
    fun getQrCodeSize(fragment: Fragment): Int {
        val metrics = fragment.resources.displayMetrics
        // A 1080 x 2340 screen gives 1080 * 3 / 5 = 648 px.
        return minOf(metrics.widthPixels, metrics.heightPixels) * 3 / 5
    }
}
