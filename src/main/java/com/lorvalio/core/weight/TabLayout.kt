/*
 * Lays out TabItemView children in a row and keeps one of them selected, tracked by currentIndex
 * and mirrored in each child's isSelected flag. Clicking a tab moves the selection and notifies
 * the setItemChange listener. onFinishInflate must run before setTitles.
 */
package com.lorvalio.core.weight

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

class TabLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private lateinit var childrenViews: List<TabItemView>
    /**
     * Assigning deselects the old child and selects the new one, so both values must be valid
     * child indices.
     */
    var currentIndex = 0
        set(value) {
            getChildAt(field).isSelected = false
            getChildAt(value).isSelected = true
            field = value
        }

    init {
        orientation = HORIZONTAL
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        if (childCount == 0)
            throw RuntimeException("not child view")
        getChildAt(currentIndex).isSelected = true

        // Each child is cast to TabItemView, so any other view type throws here.
        childrenViews = (0 until childCount).map { index ->
            val tab = getChildAt(index) as TabItemView
            tab.isSelected = false
            tab.setOnClickListener { setSelectIndex(index) }
            tab
        }
        childrenViews[currentIndex].isSelected = true
    }

    fun setTitles(titles: List<String>) {
        // titles needs at least one entry per tab; extra entries are ignored.
        childrenViews.forEachIndexed { index, tabItemView ->
            tabItemView.setText(titles[index])
        }
    }

    private fun setSelectIndex(index: Int) {
        getChildAt(currentIndex).isSelected = false
        getChildAt(index).isSelected = true
        // The listener runs before currentIndex changes, so reading currentIndex inside it gives
        // the previous tab.
        itemChangeListener?.invoke(index)
        currentIndex = index
    }

    private var itemChangeListener: ((index: Int) -> Unit)? = null
    fun setItemChange(listener: (index: Int) -> Unit) {
        itemChangeListener = listener
    }


}
