/*
 * Shows one NoticeBean's title, creation time and content as plain text. Because title plus
 * createTime identify a notice, two notices sharing both count as one item. Content equality uses
 * the notice's equals.
 */
package com.lorvalio.scan.access.item

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lorvalio.core.adapter.AdapterItem
import com.lorvalio.core.adapter.ItemController
import com.lorvalio.scan.access.R
import com.lorvalio.scan.access.bean.v3.NoticeBean

/**
 * One notice: its title, time and text.
 */
class NoticeItem(private val notice: NoticeBean) : AdapterItem {

    override fun controller(): ItemController = Controller

    // A notice has no id, so its title and time stand for it.
    override fun isSameItem(other: AdapterItem) =
        other is NoticeItem && other.notice.title == notice.title && other.notice.createTime == notice.createTime

    /**
     * Any inequality between the two beans rebinds the row, even when the title and time still
     * match.
     */
    override fun isSameContent(other: AdapterItem) = other is NoticeItem && other.notice == notice

    private object Controller : ItemController {

        override fun createViewHolder(parent: ViewGroup) = parent.inflateHolder(R.layout.item_notice)

        override fun bindViewHolder(holder: RecyclerView.ViewHolder, item: AdapterItem) {
            val notice = (item as NoticeItem).notice
            holder.itemView.findViewById<TextView>(R.id.notice_title).text = notice.title
            // createTime is shown as received, with no parsing or formatting.
            holder.itemView.findViewById<TextView>(R.id.notice_time).text = notice.createTime
            holder.itemView.findViewById<TextView>(R.id.notice_content).text = notice.content
        }
    }
}
