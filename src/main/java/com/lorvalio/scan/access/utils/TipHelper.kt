/*
 * Shows a text bubble below an anchor view. Tapping the bubble or outside it closes the popup, and
 * then the caller's onDismiss runs.
 */
package com.lorvalio.scan.access.utils

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView

/**
 * First-run tips: a bubble by a view that goes away when tapped.
 */
object TipHelper {

    fun showTip(activity: Activity, anchor: View, text: String, yOffset: Int, onDismiss: () -> Unit) {
        // 8 dp in whole pixels, truncated: 22 at density 2.75.
        val padding = (8 * activity.resources.displayMetrics.density).toInt()
        val tip = TextView(activity).apply {
            this.text = text
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.parseColor("#CC333333"))
            setPadding(padding, padding, padding, padding)
        }
        // The last argument makes the popup focusable, so a back press also dismisses it and runs
        // onDismiss.
        val popup = PopupWindow(tip, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
        popup.isOutsideTouchable = true
        popup.setOnDismissListener { onDismiss() }
        tip.setOnClickListener { popup.dismiss() }
        popup.showAsDropDown(anchor, 0, yOffset)
    }
}
