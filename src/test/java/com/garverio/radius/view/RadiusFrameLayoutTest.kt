package com.garverio.radius.view

import android.view.MotionEvent
import android.view.View
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RadiusFrameLayoutTest {

    private fun layout(circle: Boolean) = RadiusFrameLayout(RuntimeEnvironment.getApplication()).apply {
        setRoundAsCircle(circle)
        setRadius(20)
        measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY))
        layout(0, 0, 100, 100)
    }

    private fun down(x: Float, y: Float) = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0)

    @Test
    fun touchesOutsideTheShapeAreRefused() {
        val circle = layout(circle = true)
        assertFalse(circle.dispatchTouchEvent(down(5f, 5f)))
        circle.isClickable = true
        assertTrue(circle.dispatchTouchEvent(down(50f, 50f)))

        val rounded = layout(circle = false)
        rounded.isClickable = true
        assertFalse(rounded.dispatchTouchEvent(down(1f, 1f)))
        assertTrue(rounded.dispatchTouchEvent(down(30f, 2f)))
        rounded.setTopLeftRadius(0)
        assertTrue(rounded.dispatchTouchEvent(down(1f, 1f)))
        assertEquals(0f, rounded.topLeftRadius)
        assertEquals(20f, rounded.bottomRightRadius)
    }

    @Test
    fun checkedStateTellsTheListenerOnlyOnChange() {
        val view = layout(circle = false)
        val seen = mutableListOf<Boolean>()
        view.setOnCheckedChangeListener { _, checked -> seen.add(checked) }
        view.isChecked = false
        view.toggle()
        view.isChecked = true
        view.toggle()
        assertEquals(listOf(true, false), seen)
        assertFalse(view.isChecked)
    }
}
