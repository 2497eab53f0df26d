/*
 * Robolectric tests of PullRefreshLayout driven by synthetic drags. The layout holds a plain
 * content view with a header and footer, sized 400 by 800, and a listener that appends "refresh"
 * or "more" to calls. Each test counts the callbacks a drag or autoRefresh produces in four
 * situations: while a refresh or load is in progress, after it finishes, when the footer reports
 * no more data, and when load-more is turned off.
 */
package com.lorvalio.refresh

import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.lorvalio.refresh.footer.RefreshLayoutFooter
import com.lorvalio.refresh.header.RefreshLayoutHeader
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PullRefreshLayoutTest {

    private val context = RuntimeEnvironment.getApplication()
    private val calls = mutableListOf<String>()
    private val footer = RefreshLayoutFooter(context)
    private val layout = PullRefreshLayout(context).apply {
        addView(View(context))
        setHeaderView(RefreshLayoutHeader(context))
        setFooterView(footer)
        setOnRefreshListener(object : PullRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                calls.add("refresh")
            }

            override fun onLoadMore() {
                calls.add("more")
            }
        })
        measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        layout(0, 0, 400, 800)
    }

    /**
     * Sends DOWN, then ten evenly spaced MOVEs, then UP, all at x 200 and one millisecond apart.
     * For example, drag(100f, 700f) moves 60 pixels per step.
     */
    private fun drag(from: Float, to: Float) {
        var time = 0L
        fun send(action: Int, y: Float) =
            layout.dispatchTouchEvent(MotionEvent.obtain(0, time++, action, 200f, y, 0))
        send(MotionEvent.ACTION_DOWN, from)
        for (i in 1..10) send(MotionEvent.ACTION_MOVE, from + (to - from) * i / 10)
        send(MotionEvent.ACTION_UP, to)
    }

    @Test
    fun autoRefreshAndPullDownRefresh() {
        // A second autoRefresh while refreshing must not call the listener again, and neither must
        // a drag made before finishRefresh.
        layout.autoRefresh()
        layout.autoRefresh()
        assertEquals(listOf("refresh"), calls)
        drag(100f, 700f)
        assertEquals(listOf("refresh"), calls)
        layout.finishRefresh()
        // A 30-pixel pull stays below the refresh threshold.
        drag(100f, 130f)
        assertEquals(listOf("refresh"), calls)
        drag(100f, 700f)
        assertEquals(listOf("refresh", "refresh"), calls)
    }

    @Test
    fun pullUpLoadsMoreUntilNoMoreData() {
        drag(700f, 100f)
        assertEquals(listOf("more"), calls)
        layout.finishLoadMore()
        // With no more data, the footer shows its message in child 1, and a pull-up must not
        // trigger a load.
        footer.setNoMoreData()
        assertEquals("没有更多数据", (footer.getChildAt(1) as TextView).text)
        drag(700f, 100f)
        assertEquals(listOf("more"), calls)
        footer.resetNoMoreData()
        drag(700f, 100f)
        assertEquals(listOf("more", "more"), calls)
        layout.finishLoadMore()
        // Once load-more is disabled, pull-ups must not load, even though more data is available
        // again.
        layout.setLoadMoreEnable(false)
        drag(700f, 100f)
        assertEquals(listOf("more", "more"), calls)
    }
}
