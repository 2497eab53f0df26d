/*
 * A menu row that carries no data and only runs onClick when tapped. Any two instances count as
 * the same item with the same content, so diffing sees it as unchanged.
 */
package com.lorvalio.scan.access.item

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.lorvalio.core.adapter.AdapterItem
import com.lorvalio.core.adapter.ItemController
import com.lorvalio.scan.access.R

/**
 * The menu's "switch community" row.
 */
class ChangeCommunityMenuItem(private val onClick: () -> Unit) : AdapterItem {

    override fun controller(): ItemController = Controller

    override fun isSameItem(other: AdapterItem) = other is ChangeCommunityMenuItem

    override fun isSameContent(other: AdapterItem) = other is ChangeCommunityMenuItem

    private object Controller : ItemController {

        /**
         * The row shows only what item_change_community_menu inflates; binding just attaches the
         * click.
         */
        override fun createViewHolder(parent: ViewGroup) = parent.inflateHolder(R.layout.item_change_community_menu)

        override fun bindViewHolder(holder: RecyclerView.ViewHolder, item: AdapterItem) {
            holder.itemView.setOnClickListener { (item as ChangeCommunityMenuItem).onClick() }
        }
    }
}
