/*
 * Builds the tab in code: a 24 dp square icon over a wrapped title, filled from the XML's src and
 * text attributes.
 */
package com.lorvalio.core.weight

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * One tab of TabLayout: an icon (android:src) over a title (android:text).
 */
class TabItemView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Public so callers can style the icon and the title directly.
     */
    val imageView = ImageView(context)
    val textView = TextView(context)

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        isClickable = true
        // 24 dp in pixels: at density 3 that is 72 px.
        val size = (24 * resources.displayMetrics.density).toInt()
        addView(imageView, LayoutParams(size, size))
        addView(textView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        // Styled attributes are read in ascending id order: src before text.
        val attributes = context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.src, android.R.attr.text))
        // Both are null when the XML leaves the attribute out, giving no icon or an empty title.
        imageView.setImageDrawable(attributes.getDrawable(0))
        textView.text = attributes.getText(1)
        attributes.recycle()
    }

    fun setText(text: String) {
        textView.text = text
    }
}
