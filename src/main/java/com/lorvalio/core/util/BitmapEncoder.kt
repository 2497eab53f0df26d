package com.lorvalio.core.util

import android.graphics.Bitmap
import android.util.Base64
import java.io.ByteArrayOutputStream

/**
 * Pictures as text for JSON bodies.
 */
object BitmapEncoder {

    /** JPEG, quality 90, in Base64 without line breaks. */
    fun encodeBase64(bitmap: Bitmap): String {
        val out = ByteArrayOutputStream()
        // Quality is on a 0 to 100 scale.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
        // NO_WRAP keeps line breaks out of the JSON string.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }
}
