/*
 * A menu row built from MenuItemData, holding an icon resource, a title and a click action.
 * Diffing treats the title as the row's identity and the icon as its content, so two entries with
 * equal titles count as one item. The action is never compared.
 */
package com.lorvalio.scan.access.item

import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.recyclerview.widget.RecyclerView
import com.lorvalio.core.adapter.AdapterItem
import com.lorvalio.core.adapter.ItemController
import com.lorvalio.scan.access.R

/**
 * One menu entry: an icon and a title; a tap runs the entry's action.
 */
class MenuItem(private val data: MenuItemData) : AdapterItem {

    /**
     * A plain class with no equals of its own, so MenuItem compares its title and icon field by
     * field.
     */
    class MenuItemData(@DrawableRes val icon: Int, val title: String, val onClick: () -> Unit)

    override fun controller(): ItemController = Controller

    override fun isSameItem(other: AdapterItem) = other is MenuItem && other.data.title == data.title

    override fun isSameContent(other: AdapterItem) = isSameItem(other) && (other as MenuItem).data.icon == data.icon

    private object Controller : ItemController {

        override fun createViewHolder(parent: ViewGroup) = parent.inflateHolder(R.layout.item_menu)

        override fun bindViewHolder(holder: RecyclerView.ViewHolder, item: AdapterItem) {
            val data = (item as MenuItem).data
            holder.itemView.findViewById<ImageView>(R.id.menu_icon).setImageResource(data.icon)
            holder.itemView.findViewById<TextView>(R.id.menu_title).text = data.title
            // The listener runs the bound entry's action; it is replaced on each bind, so recycled
            // rows never keep an old action.
            holder.itemView.setOnClickListener { data.onClick() }
        }
    }
}
