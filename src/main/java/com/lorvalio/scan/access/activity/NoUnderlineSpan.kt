package com.lorvalio.scan.access.activity

import android.text.TextPaint
import android.text.style.UnderlineSpan

/**
 * Draws the text it covers without an underline, so links keep only their colour.
 */
class NoUnderlineSpan : UnderlineSpan() {

    /**
     * Only the underline flag changes; colour and the other paint settings stay as they were.
     */
    override fun updateDrawState(ds: TextPaint) {
        ds.isUnderlineText = false
    }
}
