/*
 * Converts dp to pixels rounded to nearest: 10 dp at density 2.75 gives 28.
 */
package com.lorvalio.scan.access.utils

import android.content.Context

class DensityUtils {

    fun dp2px(context: Context?, dp: Float): Int = (dp * context!!.resources.displayMetrics.density + 0.5f).toInt()
}
