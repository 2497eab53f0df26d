/*
 * Lets the user drag its first child down like a bottom sheet by shifting that child's
 * translationY. On release it either animates the child back to 0 or slides it down by its full
 * height and then calls onCollapseListener. Drags arrive on two paths: plain touches, handled by
 * onInterceptTouchEvent and onTouchEvent only while the child cannot scroll up, and nested
 * scrolls, where downward scroll the child leaves unused is collected in overscrollOffset. The
 * nestedScrolling flag keeps the two paths apart, and both end in checkCollapsing, which picks the
 * target from swipe speed or distance. As a nested-scrolling child it also passes scrolls and
 * flings on to its own parent.
 */
package com.lorvalio.core.weight

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.AbsListView
import android.widget.FrameLayout
import android.widget.ListView
import androidx.core.view.NestedScrollingChild
import androidx.core.view.NestedScrollingChildHelper
import androidx.core.view.NestedScrollingParent
import androidx.core.view.NestedScrollingParentHelper
import androidx.core.view.ViewCompat
import androidx.core.widget.ListViewCompat
import com.lorvalio.core.anim.SmoothInterpolator
import kotlin.math.abs

class BottomSheetLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    FrameLayout(context, attrs, defStyleAttr), NestedScrollingChild, NestedScrollingParent {

    private val parentHelper = NestedScrollingParentHelper(this)
    private val childHelper = NestedScrollingChildHelper(this)

    /**
     * Distance in pixels a finger must move from touchDownY before a touch counts as a drag.
     */
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop

    private var isDragging = false
    /**
     * Downward offset of the child as last set by moveLayoutTo; settle animations start from it,
     * but they write translationY directly and leave this field unchanged.
     */
    private var layoutTop = 0f

    /**
     * Reference Y for drag offsets, set one touch slop past touchDownY so the sheet starts moving
     * from 0 instead of jumping by the slop.
     */
    private var dragStartY = 0f
    private var touchDownY = 0f
    /**
     * Wall-clock time of the last ACTION_DOWN seen in onInterceptTouchEvent; checkCollapsing
     * divides by the time since it to get the swipe speed.
     */
    private var touchDownTime = 0L
    /**
     * Height of this layout, used as the full-travel distance that scales animation duration.
     */
    private var sheetHeight = 0f
    /**
     * Pixels the child has been pulled down by nested scrolls it could not use; 0 when that path
     * has not moved the sheet.
     */
    private var overscrollOffset = 0f

    private var activePointerId = MotionEvent.INVALID_POINTER_ID

    /**
     * Last settle animation started, kept so a new touch down or a detach can cancel it.
     */
    private var animator: Animator? = null

    /**
     * True between onNestedScrollAccepted and onStopNestedScroll; while set, both plain touch
     * handlers return false, so the two drag paths never move the sheet at once.
     */
    private var nestedScrolling = false

    /**
     * First child present at inflation; lateinit, so with no child any touch or nested callback
     * that reads it throws.
     */
    private lateinit var targetView: View

    private val windowOffset = IntArray(2)

    private val parentConsumed = IntArray(2)

    /**
     * Invoked when an animation toward the fully hidden position ends.
     */
    var onCollapseListener: (() -> Unit)? = null

    init {
        setWillNotDraw(false)
        isNestedScrollingEnabled = true
        // android:enabled is the only entry in layoutAttrs, so index 0 reads it, defaulting to
        // true.
        val array = context.obtainStyledAttributes(attrs, layoutAttrs)
        isEnabled = array.getBoolean(0, true)
        array.recycle()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        if (childCount > 0) {
            targetView = getChildAt(0)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        sheetHeight = h.toFloat()
    }

    /**
     * True while the child can still scroll toward its top; then the child owns the gesture and
     * plain touches are not taken.
     */
    private fun canTargetScrollUp(): Boolean {
        return if (targetView is ListView) {
            ListViewCompat.canScrollList(targetView as ListView, -1)
        } else {
            targetView.canScrollVertically(-1)
        }
    }

    private fun moveLayoutTo(position: Float) {
        // Positions at or above the resting place are applied as 0, so the sheet never moves above
        // it and always gets back to it.
        layoutTop = maxOf(position, 0f)
        targetView.translationY = layoutTop
    }

    /**
     * Builds, but does not start, an animation of the child's translationY from layoutTop: true
     * targets 0, false targets the child's measured height, and only the false case calls
     * onCollapseListener at its end.
     */
    private fun collapse(collapse: Boolean): Animator {
        val to: Float = if (collapse) 0f else targetView.measuredHeight.toFloat()
        // Duration scales with the distance left: from layoutTop 300 to 0 with sheetHeight 1200
        // gives 600 * 0.25 = 150 ms.
        val duration = (ANIMATION_DURATION * (abs(to - layoutTop) / sheetHeight)).toLong()
        val animator = ObjectAnimator.ofFloat(targetView, "translationY", layoutTop, to)
        animator.interpolator = SmoothInterpolator()
        animator.duration = duration
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                if(!collapse){
                    onCollapseListener?.invoke()
                }
            }
        })
        return animator
    }

    // Hides the sheet on a fast swipe, otherwise settles it depending on how far it was dragged
    private fun checkCollapsing(offset: Float) {
        // Offset times density over milliseconds since the last down, with integer division:
        // offset 300, density 2 and 200 ms give 600 / 200 = 3, above 2, so the sheet hides; 500 /
        // 200 truncates to 2 and falls to the distance rule.
        val speed: Float =
            ((offset.toInt() * context.resources.displayMetrics.density).toInt() / (System.currentTimeMillis() - touchDownTime)).toFloat()
        animator = if (speed > 2) {
            collapse(false)
        } else {
            // Slower swipes hide the sheet only once it is at least half the child's height down;
            // anything less springs back to 0.
            collapse(offset.toDouble() < targetView.measuredHeight.toDouble() / 2)
        }
        animator!!.start()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Cancelling also delivers onAnimationEnd, so a hide animation cut short here still
        // invokes onCollapseListener.
        if (animator != null && animator!!.isRunning) {
            animator?.cancel()
        }
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        val action = event.actionMasked
        // Every down is timed, also one the child keeps, since a nested overscroll later in the
        // same gesture is timed from it.
        if (action == MotionEvent.ACTION_DOWN) {
            touchDownTime = System.currentTimeMillis()
        }
        // While the child can scroll up or a nested scroll is running, the whole gesture is left
        // to the child.
        if (!isEnabled || canTargetScrollUp() || nestedScrolling) {
            return false
        }
        when (action) {
            MotionEvent.ACTION_DOWN -> {
                activePointerId = event.getPointerId(0)
                isDragging = false
                val pointerIndex = event.findPointerIndex(activePointerId)
                if (pointerIndex < 0) {
                    return false
                }
                touchDownY = event.getY(pointerIndex)
                // A new down stops any settle animation so it does not fight the new drag.
                if (animator != null && animator!!.isRunning) {
                    animator?.cancel()
                }
            }
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                isDragging = false
                activePointerId = MotionEvent.INVALID_POINTER_ID
            }
            MotionEvent.ACTION_POINTER_UP -> onPointerUp(event)
            MotionEvent.ACTION_MOVE -> {
                if (activePointerId == MotionEvent.INVALID_POINTER_ID) {
                    return false
                }
                val pointerIndex = event.findPointerIndex(activePointerId)
                if (pointerIndex < 0) {
                    return false
                }
                val y = event.getY(pointerIndex)
                // Once the move passes the slop, isDragging turns true and the return below takes
                // the gesture from the child.
                checkStartDrag(y)
            }
        }
        return isDragging
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val action = event.actionMasked
        if (!isEnabled || canTargetScrollUp() || nestedScrolling) {
            return false
        }
        when (action) {
            MotionEvent.ACTION_DOWN -> {
                activePointerId = event.getPointerId(0)
                isDragging = false
            }
            // A second finger becomes the active pointer; offsets are still measured from the same
            // dragStartY.
            MotionEvent.ACTION_POINTER_DOWN -> {
                val index = event.actionIndex
                if (index < 0) {
                    return false
                }
                activePointerId = event.getPointerId(index)
            }
            MotionEvent.ACTION_POINTER_UP -> onPointerUp(event)
            MotionEvent.ACTION_CANCEL -> return false
            MotionEvent.ACTION_UP -> {
                val pointerIndex = event.findPointerIndex(activePointerId)
                if (pointerIndex < 0) {
                    return false
                }
                // Only a downward release settles the sheet; a release above dragStartY leaves it
                // at 0, where moveLayoutTo clamps negative offsets.
                if (isDragging) {
                    isDragging = false
                    val offset = event.getY(pointerIndex) - dragStartY
                    if (offset > 0) {
                        checkCollapsing(offset)
                    }
                }
                activePointerId = MotionEvent.INVALID_POINTER_ID
                return false
            }
            MotionEvent.ACTION_MOVE -> {
                val pointerIndex = event.findPointerIndex(activePointerId)
                if (pointerIndex < 0) {
                    return false
                }
                val y = event.getY(pointerIndex)
                checkStartDrag(y)
                if (isDragging) {
                    val offset = y - dragStartY
                    // Example: touchDownY 100 and slop 16 give dragStartY 116; at y 150 the child
                    // sits 34 px down.
                    moveLayoutTo(offset)
                }
            }
        }
        return true
    }

    /**
     * Starts a drag when the finger is more than touchSlop from touchDownY in either direction;
     * dragStartY always lies below the down point, so an upward drag gives negative offsets that
     * clamp to 0.
     */
    private fun checkStartDrag(y: Float) {
        val diff = abs(y - touchDownY)
        if (diff > touchSlop && !isDragging) {
            dragStartY = touchDownY + touchSlop
            isDragging = true
        }
    }

    private fun onPointerUp(event: MotionEvent) {
        val pointerIndex = event.actionIndex
        val pointerId = event.getPointerId(pointerIndex)
        if (pointerId == activePointerId) {
            // Hands the drag to the other of the first two pointers; pointers beyond index 1 are
            // never picked.
            val newPointerIndex = if (pointerIndex == 0) 1 else 0
            activePointerId = event.getPointerId(newPointerIndex)
        }
    }

    override fun requestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
        val usingList: Boolean =
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                targetView is AbsListView
            } else {
                false
            }
        val useNested = ViewCompat.isNestedScrollingEnabled(targetView)
        // Requests go up only for pre-Lollipop AbsListView targets or targets without nested
        // scrolling; otherwise they are dropped, so this layout's onInterceptTouchEvent keeps
        // being consulted.
        if (usingList || !useNested) {
            super.requestDisallowInterceptTouchEvent(disallowIntercept)
        }
    }

    override fun onStartNestedScroll(child: View, target: View, nestedScrollAxes: Int): Boolean {
        // Accepts any nested scroll that includes the vertical axis while enabled.
        return isEnabled && (nestedScrollAxes and ViewCompat.SCROLL_AXIS_VERTICAL) != 0
    }

    override fun onNestedScrollAccepted(child: View, target: View, axes: Int) {
        parentHelper.onNestedScrollAccepted(child, target, axes)
        // Starts a matching vertical nested scroll with its own parent so unused distance can be
        // passed on.
        startNestedScroll(axes and ViewCompat.SCROLL_AXIS_VERTICAL)
        overscrollOffset = 0f
        nestedScrolling = true
    }

    override fun onNestedScroll(
        target: View,
        dxConsumed: Int,
        dyConsumed: Int,
        dxUnconsumed: Int,
        dyUnconsumed: Int
    ) {
        dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, windowOffset)
        // Adding windowOffset[1] accounts for this view having been moved by its parent during the
        // dispatch. A negative dy is a downward pull the child could not use; events of -30 and
        // -20 leave the sheet 50 px down.
        val dy = dyUnconsumed + windowOffset[1]
        if (dy < 0 && !canTargetScrollUp()) {
            overscrollOffset += abs(dy).toFloat()
            moveLayoutTo(overscrollOffset)
        }
    }

    override fun onNestedPreScroll(target: View, dx: Int, dy: Int, consumed: IntArray) {
        // If the layout has been pulled down, move it back up first
        // before allowing the list to scroll
        if (dy > 0 && overscrollOffset > 0) {
            // Example: overscrollOffset 20 and dy 50 consume 20 and leave 30 for the child; dy 8
            // instead leaves the sheet 12 px down.
            if (dy > overscrollOffset) {
                consumed[1] = overscrollOffset.toInt()
                overscrollOffset = 0f
            } else {
                overscrollOffset -= dy.toFloat()
                consumed[1] = dy
            }
            moveLayoutTo(overscrollOffset)
        }

        // Now let our nested parent consume the leftovers
        if (dispatchNestedPreScroll(dx - consumed[0], dy - consumed[1], parentConsumed, null)) {
            // Adds the parent's share so the child scrolls only what neither this layout nor the
            // parent used.
            consumed[0] += parentConsumed[0]
            consumed[1] += parentConsumed[1]
        }
    }

    override fun getNestedScrollAxes(): Int {
        return parentHelper.nestedScrollAxes
    }

    override fun onStopNestedScroll(target: View) {
        parentHelper.onStopNestedScroll(target)
        nestedScrolling = false
        // Settle the layout if we ever consumed any
        // unconsumed nested scroll
        if (overscrollOffset > 0) {
            // Uses the same speed and half-height rules as a touch release, timed from the down
            // recorded in onInterceptTouchEvent.
            checkCollapsing(overscrollOffset)
            overscrollOffset = 0f
        }
        stopNestedScroll()
    }

    /**
     * The nested-scrolling child role is delegated to childHelper, which talks to this layout's
     * own parent.
     */
    override fun setNestedScrollingEnabled(enabled: Boolean) {
        childHelper.isNestedScrollingEnabled = enabled
    }

    override fun isNestedScrollingEnabled(): Boolean {
        return childHelper.isNestedScrollingEnabled
    }

    override fun startNestedScroll(axes: Int): Boolean {
        return childHelper.startNestedScroll(axes)
    }

    override fun stopNestedScroll() {
        childHelper.stopNestedScroll()
    }

    override fun hasNestedScrollingParent(): Boolean {
        return childHelper.hasNestedScrollingParent()
    }

    override fun dispatchNestedScroll(
        dxConsumed: Int,
        dyConsumed: Int,
        dxUnconsumed: Int,
        dyUnconsumed: Int,
        offsetInWindow: IntArray?
    ): Boolean {
        return childHelper.dispatchNestedScroll(
            dxConsumed,
            dyConsumed,
            dxUnconsumed,
            dyUnconsumed,
            offsetInWindow
        )
    }

    override fun dispatchNestedPreScroll(
        dx: Int,
        dy: Int,
        consumed: IntArray?,
        offsetInWindow: IntArray?
    ): Boolean {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow)
    }

    override fun onNestedPreFling(target: View, velocityX: Float, velocityY: Float): Boolean {
        // Flings never move the sheet; they are only offered to this layout's own parent.
        return dispatchNestedPreFling(velocityX, velocityY)
    }

    override fun onNestedFling(
        target: View,
        velocityX: Float,
        velocityY: Float,
        consumed: Boolean
    ): Boolean {
        return dispatchNestedFling(velocityX, velocityY, consumed)
    }

    override fun dispatchNestedFling(velocityX: Float, velocityY: Float, consumed: Boolean): Boolean {
        return childHelper.dispatchNestedFling(velocityX, velocityY, consumed)
    }

    override fun dispatchNestedPreFling(velocityX: Float, velocityY: Float): Boolean {
        return childHelper.dispatchNestedPreFling(velocityX, velocityY)
    }

    companion object {
        /**
         * Milliseconds for a settle across the full sheetHeight; shorter distances get a
         * proportional share.
         */
        private const val ANIMATION_DURATION = 600L
        private val layoutAttrs = intArrayOf(android.R.attr.enabled)
    }
}
