package com.lorvalio.core.anim

import android.view.animation.Interpolator

/**
 * Fast start, gentle stop: a quintic ease-out.
 */
class SmoothInterpolator : Interpolator {

    override fun getInterpolation(input: Float): Float {
        // 1 - (1 - x)^5, so 0.5 maps to 0.96875 and 1 maps to 1.
        val t = input - 1f
        return t * t * t * t * t + 1f
    }
}
