/*
 * A settings row for the shared adapter. The constructor is private, so a row is made through
 * SettingItemBuilder's build. The adapter asks controller() for the single Controller, which
 * inflates item_setting and fills in the row's icon, title and value. isSameItem matches rows by
 * title, and isSameContent also compares icon and value.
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
 * One settings row: icon, title, an optional value on the right, and an optional action on tap.
 */
class SettingItem private constructor(
    @DrawableRes private val icon: Int,
    private val title: String,
    private val value: String?,
    private val onClick: (() -> Unit)?
) : AdapterItem {

    class SettingItemBuilder(
        @DrawableRes private val icon: Int,
        private val title: String,
        private val value: String? = null,
        private val onClick: (() -> Unit)? = null
    ) {
        fun build() = SettingItem(icon, title, value, onClick)
    }

    override fun controller(): ItemController = Controller

    /**
     * Rows with the same title count as the same row. isSameContent ignores onClick, so a row
     * whose only change is its action reports unchanged content.
     */
    override fun isSameItem(other: AdapterItem) = other is SettingItem && other.title == title

    override fun isSameContent(other: AdapterItem) =
        isSameItem(other) && (other as SettingItem).icon == icon && other.value == value

    private object Controller : ItemController {

        override fun createViewHolder(parent: ViewGroup) = parent.inflateHolder(R.layout.item_setting)

        override fun bindViewHolder(holder: RecyclerView.ViewHolder, item: AdapterItem) {
            item as SettingItem
            holder.itemView.findViewById<ImageView>(R.id.setting_icon).setImageResource(item.icon)
            holder.itemView.findViewById<TextView>(R.id.setting_title).text = item.title
            // A null value leaves the right-hand text empty.
            holder.itemView.findViewById<TextView>(R.id.company_txt).text = item.value
            // The listener is set on every bind, even when onClick is null, so a recycled view
            // never keeps an earlier row's action.
            holder.itemView.setOnClickListener { item.onClick?.invoke() }
        }
    }
}
