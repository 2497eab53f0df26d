/*
 * A visitor-invite row for the shared adapter. The single Controller inflates item_visitor and
 * writes the visitor's name, phone, place and time span. It also wires the QR and invite-again
 * buttons to the item's onClick, passing the matching type constant. Rows are the same item when
 * their visitor ids match, and have the same content when their VisitorBean objects are equal.
 */
package com.lorvalio.scan.access.item

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lorvalio.core.adapter.AdapterItem
import com.lorvalio.core.adapter.ItemController
import com.lorvalio.scan.access.R
import com.lorvalio.scan.access.bean.v3.VisitorBean

/**
 * One visitor invite: name, phone, place and time. onClick gets TYPE_QR_CODE (1) from the QR
 * button and TYPE_INVITE_AGAIN (2) from the invite-again button.
 */
class VisitorItem(private val visitor: VisitorBean, private val onClick: (Int) -> Unit) : AdapterItem {

    companion object {
        const val TYPE_QR_CODE = 1
        const val TYPE_INVITE_AGAIN = 2
    }

    override fun controller(): ItemController = Controller

    /**
     * Matching on id alone lets an edited invite count as the same row with new content, rather
     * than a removed row and an added one.
     */
    override fun isSameItem(other: AdapterItem) = other is VisitorItem && other.visitor.id == visitor.id

    override fun isSameContent(other: AdapterItem) = other is VisitorItem && other.visitor == visitor

    private object Controller : ItemController {

        override fun createViewHolder(parent: ViewGroup) = parent.inflateHolder(R.layout.item_visitor)

        override fun bindViewHolder(holder: RecyclerView.ViewHolder, item: AdapterItem) {
            item as VisitorItem
            val view = holder.itemView
            val visitor = item.visitor
            view.findViewById<TextView>(R.id.visitor_name).text = visitor.name
            view.findViewById<TextView>(R.id.visitor_phone).text = visitor.phone
            view.findViewById<TextView>(R.id.visitor_address).text = visitor.houseLocationName
            // item_time_range takes visitTime as its first argument and invalidDate as its second.
            view.findViewById<TextView>(R.id.visitor_time).text =
                view.resources.getString(R.string.item_time_range, visitor.visitTime, visitor.invalidDate)
            // Both button listeners are set again on each bind, so a recycled view calls the
            // onClick of the row it now shows.
            view.findViewById<View>(R.id.visitor_qr_btn).setOnClickListener { item.onClick(TYPE_QR_CODE) }
            view.findViewById<View>(R.id.visitor_again_btn).setOnClickListener { item.onClick(TYPE_INVITE_AGAIN) }
        }
    }
}
