/*
 * Shows a spinner only while refreshing, and a text for release, for refreshing or for anything
 * else; PullRefreshLayout passes each state it enters through show.
 */
package com.lorvalio.refresh.header

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.lorvalio.refresh.PullRefreshLayout

/** The pull-down header: a spinner while refreshing and a line of text. */
class RefreshLayoutHeader(context: Context?) : LinearLayout(context) {

    private val density = resources.displayMetrics.density
    private val progress = ProgressBar(context).apply { visibility = View.GONE }
    private val text = TextView(context).apply {
        textSize = 14f
        setTextColor(Color.GRAY)
    }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
        // The same 60 dp as PullRefreshLayout's minimum pull, so the header's own height is what
        // the pull is measured against.
        minimumHeight = (60 * density).toInt()
        val size = (20 * density).toInt()
        addView(progress, LayoutParams(size, size).apply { rightMargin = (8 * density).toInt() })
        addView(text)
        show(PullRefreshLayout.State.IDLE)
    }

    /**
     * Colours only the text; the spinner keeps its own colour.
     */
    fun setHeaderFontColor(color: Int) {
        text.setTextColor(color)
    }

    internal fun show(state: PullRefreshLayout.State) {
        progress.visibility = if (state == PullRefreshLayout.State.REFRESHING) View.VISIBLE else View.GONE
        // IDLE, PULL and LOADING all show the pull-down text.
        text.text = when (state) {
            PullRefreshLayout.State.RELEASE -> "释放刷新"
            PullRefreshLayout.State.REFRESHING -> "正在刷新"
            else -> "下拉刷新"
        }
    }
}
