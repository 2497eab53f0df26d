/*
 * Gives a RecyclerView a vertical linear layout, and draws a divider drawable between its rows.
 */
package com.lorvalio.core.adapter

import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * RecyclerView set-up.
 */
object AdapterUtils {

    /** A vertical list whose rows keep their size. */
    fun init(recyclerView: RecyclerView) {
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        // Lets the list skip a full relayout when adapter content changes, so the list's own size
        // must not depend on its items.
        recyclerView.setHasFixedSize(true)
    }

    /** Draws divider, height px high, below every row but the last. */
    fun addDivider(recyclerView: RecyclerView, divider: Drawable, height: Int) {
        recyclerView.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                // With 5 items, position 4 is last and gets no bottom gap, while positions 0 to 3
                // each get height px, the room onDraw paints into.
                val last = parent.getChildAdapterPosition(view) == state.itemCount - 1
                outRect.set(0, 0, 0, if (last) 0 else height)
            }

            override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
                // Loops over attached children, not adapter items, and leaves out the last child
                // laid out, so no divider follows the bottom visible row.
                for (i in 0 until parent.childCount - 1) {
                    val child = parent.getChildAt(i)
                    divider.setBounds(parent.paddingLeft, child.bottom, parent.width - parent.paddingRight, child.bottom + height)
                    divider.draw(c)
                }
            }
        })
    }
}
