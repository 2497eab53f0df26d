/*
 * Tracks one drag at a time through State: onInterceptTouchEvent and onTouchEvent both call
 * startDragIfPulled, which starts a drag once the finger passes the touch slop in a direction the
 * content can no longer scroll. While dragging, moveTo shifts every child by half the finger's
 * travel and the header and footer, when they are the library's own views, are shown PULL or
 * RELEASE; on lift, release picks refresh, load more or settle, and animateTo slides the children.
 * No new drag starts until finishRefresh or finishLoadMore brings the state back to IDLE.
 */
package com.lorvalio.refresh

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import com.lorvalio.refresh.footer.RefreshLayoutFooter
import com.lorvalio.refresh.header.RefreshLayoutHeader
import kotlin.math.abs

/**
 * A FrameLayout around one content view (a RecyclerView, say). Pulling down from the top past the
 * header's height refreshes; pulling up at the bottom, with a footer set and load more enabled,
 * loads more. The listener is told in both cases, and finishRefresh / finishLoadMore settle back.
 */
class PullRefreshLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    interface OnRefreshListener {
        fun onRefresh()
        /**
         * Empty by default, so a listener that only refreshes need not override it.
         */
        fun onLoadMore() {}
    }

    internal enum class State { IDLE, PULL, RELEASE, REFRESHING, LOADING }

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    /**
     * 60 dp in pixels: the smallest pull that counts, however short the header or footer.
     */
    private val minThreshold = 60 * resources.displayMetrics.density

    private var header: View? = null
    private var footer: View? = null
    private var listener: OnRefreshListener? = null
    private var loadMoreEnable = true

    private var state = State.IDLE
    /**
     * Signed: positive while the header shows, negative while the footer shows.
     */
    private var offset = 0f
    private var animator: ValueAnimator? = null

    private var downY = 0f
    private var startY = 0f
    private var dragging = false
    private var pullingDown = false

    val footerView: View?
        get() = footer

    fun setHeaderView(view: View) {
        header?.let { removeView(it) }
        header = view
        addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        show(state)
    }

    fun setFooterView(view: View) {
        footer?.let { removeView(it) }
        footer = view
        addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        show(state)
    }

    fun setOnRefreshListener(listener: OnRefreshListener) {
        this.listener = listener
    }

    fun setLoadMoreEnable(enable: Boolean) {
        loadMoreEnable = enable
    }

    fun autoRefresh() {
        if (state == State.REFRESHING || state == State.LOADING) return
        startRefresh()
    }

    fun finishRefresh() {
        if (state == State.REFRESHING) settle()
    }

    fun finishLoadMore() {
        if (state == State.LOADING) settle()
    }

    /**
     * The first child that is neither header nor footer; with none, both pulls are allowed.
     */
    private fun content(): View? {
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child !== header && child !== footer) return child
        }
        return null
    }

    /**
     * Example: a 50 px header at density 2 gives max(50, 120) = 120 px; with no view it is the 120
     * px minimum.
     */
    private fun threshold(view: View?): Float = maxOf(view?.height?.toFloat() ?: 0f, minThreshold)

    private fun noMoreData() = (footer as? RefreshLayoutFooter)?.noMoreData == true

    private fun canPullDown() = header != null && content()?.canScrollVertically(-1) != true

    private fun canPullUp() = footer != null && loadMoreEnable && content()?.canScrollVertically(1) != true

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        val height = bottom - top
        // The header sits just above the top edge and the footer just below the bottom, out of
        // sight until translationY moves them in.
        header?.let { it.layout(0, -it.measuredHeight, it.measuredWidth, 0) }
        footer?.let { it.layout(0, height, it.measuredWidth, height + it.measuredHeight) }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downY = ev.y
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> startDragIfPulled(ev.y)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> dragging = false
        }
        // Once a drag starts, returning true takes the rest of the gesture from the content.
        return dragging
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downY = event.y
                dragging = false
                // Claims the gesture only while idle, so later moves reach this view when no child
                // takes them.
                return state == State.IDLE
            }
            MotionEvent.ACTION_MOVE -> {
                if (!dragging && !startDragIfPulled(event.y)) return state == State.IDLE
                // Halving the travel gives resistance: a finger 200 px past startY moves the
                // children 100 px.
                val dy = (event.y - startY) / 2
                // Clamps to the drag's own direction, so moving back past the start stops at 0
                // instead of opening the other end.
                moveTo(if (pullingDown) maxOf(dy, 0f) else minOf(dy, 0f))
                show(
                    when {
                        abs(offset) < threshold(if (offset > 0) header else footer) -> State.PULL
                        // With no more data a pull-up never reaches RELEASE, however far it goes.
                        offset < 0 && noMoreData() -> State.PULL
                        else -> State.RELEASE
                    }
                )
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (!dragging) return false
                dragging = false
                // A cancel settles back even past the threshold; only a real lift can refresh or
                // load.
                release(event.actionMasked == MotionEvent.ACTION_UP)
            }
        }
        return true
    }

    private fun startDragIfPulled(y: Float): Boolean {
        if (dragging || state != State.IDLE) return dragging
        val dy = y - downY
        // Example: with touchSlop 16 and downY 100, a move to 120 gives dy 20, a downward drag if
        // the content is at its top.
        if (abs(dy) > touchSlop && (if (dy > 0) canPullDown() else canPullUp())) {
            dragging = true
            pullingDown = dy > 0
            // Starting one slop along keeps the offset from jumping: in that example startY is 116
            // and the first offset is (120 - 116) / 2 = 2.
            startY = downY + if (dy > 0) touchSlop else -touchSlop
        }
        return dragging
    }

    private fun release(up: Boolean) {
        when {
            up && offset > 0 && offset >= threshold(header) -> startRefresh()
            // Past the threshold with no more data still settles, matching the PULL shown during
            // the drag.
            up && offset < 0 && -offset >= threshold(footer) && !noMoreData() -> {
                state = State.LOADING
                show(state)
                // Holds the footer in view at its threshold while loading.
                animateTo(-threshold(footer))
                listener?.onLoadMore()
            }
            else -> settle()
        }
    }

    private fun startRefresh() {
        state = State.REFRESHING
        show(state)
        // Without a header, autoRefresh still reports a refresh but leaves the content in place.
        animateTo(if (header != null) threshold(header) else 0f)
        listener?.onRefresh()
    }

    private fun settle() {
        state = State.IDLE
        show(state)
        animateTo(0f)
    }

    private fun show(state: State) {
        (header as? RefreshLayoutHeader)?.show(state)
        (footer as? RefreshLayoutFooter)?.show(state)
    }

    private fun moveTo(value: Float) {
        animator?.cancel()
        offset = value
        for (i in 0 until childCount) getChildAt(i).translationY = value
    }

    private fun animateTo(target: Float) {
        animator?.cancel()
        // Starts from the first child's current translation, which may be partway through an
        // earlier animation.
        val from = getChildAt(0)?.translationY ?: 0f
        animator = ValueAnimator.ofFloat(from, target).setDuration(200).apply {
            addUpdateListener {
                val value = it.animatedValue as Float
                for (i in 0 until childCount) getChildAt(i).translationY = value
            }
            start()
        }
        // offset takes the target straight away, not the animated value.
        offset = target
    }

    override fun onDetachedFromWindow() {
        animator?.cancel()
        super.onDetachedFromWindow()
    }
}
