package com.lorvalio.core.util

import android.app.Activity
import android.view.WindowManager

/**
 * Brightness of one screen's window (0..1), back to the system's on reset.
 */
object ScreenBrightnessUtils {

    fun setBrightness(activity: Activity, brightness: Float) {
        val params = activity.window.attributes
        params.screenBrightness = brightness
        // The window applies the change only when the attributes are set back. Only this window
        // changes; the system setting does not.
        activity.window.attributes = params
    }

    /**
     * BRIGHTNESS_OVERRIDE_NONE hands the window back to the user's system brightness.
     */
    fun resetBrightness(activity: Activity) =
        setBrightness(activity, WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE)
}
