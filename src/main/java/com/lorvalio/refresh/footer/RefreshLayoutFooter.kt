/*
 * Shows a spinner and a text for the state PullRefreshLayout passes in, with a no-more-data flag
 * that overrides both; the layout reads that flag to keep pull-ups from reaching RELEASE or
 * LOADING.
 */
package com.lorvalio.refresh.footer

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.lorvalio.refresh.PullRefreshLayout

/** The pull-up footer. After setNoMoreData it only says so, and load more no longer fires. */
class RefreshLayoutFooter(context: Context?) : LinearLayout(context) {

    private val density = resources.displayMetrics.density
    private val progress = ProgressBar(context).apply { visibility = View.GONE }
    private val text = TextView(context).apply {
        textSize = 14f
        setTextColor(Color.GRAY)
    }
    /**
     * Kept so setNoMoreData and resetNoMoreData can redraw the current state.
     */
    private var state = PullRefreshLayout.State.IDLE

    internal var noMoreData = false
        private set

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
        // Unless it grows past 60 dp, the layout's 60 dp minimum pull is what triggers loading.
        minimumHeight = (50 * density).toInt()
        val size = (20 * density).toInt()
        addView(progress, LayoutParams(size, size).apply { rightMargin = (8 * density).toInt() })
        addView(text)
        show(state)
    }

    fun setNoMoreData() {
        noMoreData = true
        show(state)
    }

    fun resetNoMoreData() {
        noMoreData = false
        show(state)
    }

    internal fun show(state: PullRefreshLayout.State) {
        this.state = state
        // No spinner once there is no more data, even in LOADING.
        val loading = state == PullRefreshLayout.State.LOADING && !noMoreData
        progress.visibility = if (loading) View.VISIBLE else View.GONE
        // The no-more-data text wins over every other.
        text.text = when {
            noMoreData -> "没有更多数据"
            loading -> "正在加载"
            state == PullRefreshLayout.State.RELEASE -> "释放加载更多"
            else -> "上拉加载更多"
        }
    }
}
