/*
 * A frame that stacks a full-size SurfaceView under a centred spinner, which starts hidden.
 * Callers pass a SurfaceHolder.Callback to learn when the surface can be drawn on, and show or
 * hide the spinner around loading.
 */
package com.lorvalio.scan.access.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.FrameLayout
import android.widget.ProgressBar

/**
 * The camera's live picture: a surface for the player, with a spinner over it while loading.
 */
class EZUIPlayerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val surfaceView = SurfaceView(context)
    private val loading = ProgressBar(context)

    init {
        // Children are drawn in the order they are added, so the spinner stays above the surface.
        addView(surfaceView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(loading, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        loading.visibility = GONE
    }

    /**
     * Callbacks are added, not replaced, so each call puts one more listener on the same holder.
     */
    fun setSurfaceHolderCallback(callback: SurfaceHolder.Callback) = surfaceView.holder.addCallback(callback)

    fun showLoading() {
        loading.visibility = VISIBLE
    }

    fun hideLoading() {
        loading.visibility = GONE
    }
}
