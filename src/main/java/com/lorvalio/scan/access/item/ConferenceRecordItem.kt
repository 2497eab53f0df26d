/*
 * Shows one ConferenceRecord as a row with its title, its address and a time range formatted
 * through item_time_range. Rows match by record id and refresh when two records are not equal. A
 * tap passes the bound record to onClick.
 */
package com.lorvalio.scan.access.item

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lorvalio.core.adapter.AdapterItem
import com.lorvalio.core.adapter.ItemController
import com.lorvalio.scan.access.R
import com.lorvalio.scan.access.bean.v3.ConferenceRecord

/**
 * One meeting invite: title, place and time; a tap hands the record to onClick.
 */
class ConferenceRecordItem(
    private val record: ConferenceRecord,
    private val onClick: (ConferenceRecord) -> Unit
) : AdapterItem {

    override fun controller(): ItemController = Controller

    override fun isSameItem(other: AdapterItem) = other is ConferenceRecordItem && other.record.id == record.id

    /**
     * Content equality uses ConferenceRecord's own equals, so which field changes refresh the row
     * depends on how that class defines it.
     */
    override fun isSameContent(other: AdapterItem) = other is ConferenceRecordItem && other.record == record

    private object Controller : ItemController {

        override fun createViewHolder(parent: ViewGroup) = parent.inflateHolder(R.layout.item_conference_record)

        override fun bindViewHolder(holder: RecyclerView.ViewHolder, item: AdapterItem) {
            item as ConferenceRecordItem
            val view = holder.itemView
            view.findViewById<TextView>(R.id.conference_title).text = item.record.title
            view.findViewById<TextView>(R.id.conference_address).text = item.record.address
            // startDate and validDate are the format arguments of item_time_range, in that order.
            view.findViewById<TextView>(R.id.conference_time).text =
                view.resources.getString(R.string.item_time_range, item.record.startDate, item.record.validDate)
            // Set on every bind, so a recycled row hands over its current record and not a stale
            // one.
            view.setOnClickListener { item.onClick(item.record) }
        }
    }
}
