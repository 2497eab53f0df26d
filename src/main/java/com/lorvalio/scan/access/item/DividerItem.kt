/*
 * A row with no data of its own, drawn from item_divider. Any two DividerItems count as the same
 * item with the same content.
 */
package com.lorvalio.scan.access.item

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.lorvalio.core.adapter.AdapterItem
import com.lorvalio.core.adapter.ItemController
import com.lorvalio.scan.access.R

/**
 * A thin line between two rows.
 */
class DividerItem : AdapterItem {

    override fun controller(): ItemController = Controller

    override fun isSameItem(other: AdapterItem) = other is DividerItem

    override fun isSameContent(other: AdapterItem) = other is DividerItem

    private object Controller : ItemController {

        override fun createViewHolder(parent: ViewGroup) = parent.inflateHolder(R.layout.item_divider)

        /**
         * There is nothing to bind; the row shows only what the layout inflates.
         */
        override fun bindViewHolder(holder: RecyclerView.ViewHolder, item: AdapterItem) {
        }
    }
}
