package com.lorvalio.core.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.ImageView

/**
 * Views as pictures, and pictures into image views.
 */
object ImageViewUtil {

    /** Draws the laid-out view into a bitmap of its size. */
    fun viewToBitmap(view: View): Bitmap {
        // createBitmap rejects a zero size, so a view not yet laid out gives a blank 1x1 bitmap.
        val bitmap = Bitmap.createBitmap(maxOf(1, view.width), maxOf(1, view.height), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap
    }

    fun setBitmap(imageView: ImageView, bitmap: Bitmap) = imageView.setImageBitmap(bitmap)
}
