package com.lorvalio.core.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/**
 * QR codes drawn with zxing.
 */
object QrCodeUtil {

    /**
     * A size x size black QR code of content on the background colour (0 leaves it transparent),
     * with logo, when given, in the middle fifth.
     */
    fun createQrCode(context: Context, content: String?, size: Int, background: Int = 0, logo: Bitmap? = null): Bitmap {
        // Uses H when a logo covers the middle, so the hidden modules can be recovered; M
        // otherwise.
        val hints = mapOf(
            EncodeHintType.CHARACTER_SET to "UTF-8",
            EncodeHintType.MARGIN to 1,
            EncodeHintType.ERROR_CORRECTION to if (logo != null) ErrorCorrectionLevel.H else ErrorCorrectionLevel.M
        )
        // Null content becomes empty, which QRCodeWriter rejects with an IllegalArgumentException.
        val matrix = QRCodeWriter().encode(content ?: "", BarcodeFormat.QR_CODE, size, size, hints)
        // Row-major: index i is x = i % size, y = i / size.
        val pixels = IntArray(size * size) { if (matrix[it % size, it / size]) Color.BLACK else background }
        // A bitmap built from a pixel array is immutable; the copy is what Canvas can draw the
        // logo onto.
        val bitmap = Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, true)
        if (logo != null) {
            // Size 500 gives a 100 px logo square from 200 to 300 on both axes.
            val side = size / 5
            val left = (size - side) / 2
            Canvas(bitmap).drawBitmap(logo, null, Rect(left, left, left + side, left + side), null)
        }
        return bitmap
    }
}
