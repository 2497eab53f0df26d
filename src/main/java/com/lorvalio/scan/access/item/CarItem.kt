/*
 * Renders one UserCar as a row showing its plate, plus a delete button that appears only while the
 * shared editable flag is set. Rows match by car id. They count as changed when the plate or
 * status differs. The flag lives in the companion, so it applies to every CarItem at once.
 */
package com.lorvalio.scan.access.item

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lorvalio.core.adapter.AdapterItem
import com.lorvalio.core.adapter.ItemController
import com.lorvalio.scan.access.R
import com.lorvalio.scan.access.bean.v3.UserCar

/**
 * One car: its plate, and a delete button when the cars are editable.
 */
class CarItem(private val car: UserCar, private val onDelete: () -> Unit) : AdapterItem {

    companion object {
        private var editable = false

        /**
         * This only affects rows bound after the call, so rows already on screen show or hide
         * their delete button only once they are rebound.
         */
        fun setEditable(editable: Boolean) {
            this.editable = editable
        }
    }

    override fun controller(): ItemController = Controller

    override fun isSameItem(other: AdapterItem) = other is CarItem && other.car.id == car.id

    /**
     * status is compared even though it is not displayed, so a status change alone still rebinds
     * the row.
     */
    override fun isSameContent(other: AdapterItem) =
        isSameItem(other) && (other as CarItem).car.carNo == car.carNo && other.car.status == car.status

    private object Controller : ItemController {

        override fun createViewHolder(parent: ViewGroup) = parent.inflateHolder(R.layout.item_car)

        override fun bindViewHolder(holder: RecyclerView.ViewHolder, item: AdapterItem) {
            item as CarItem
            holder.itemView.findViewById<TextView>(R.id.car_no).text = item.car.carNo
            val delete = holder.itemView.findViewById<View>(R.id.car_delete)
            delete.visibility = if (editable) View.VISIBLE else View.GONE
            // The listener is replaced on every bind, so a recycled holder calls the current
            // item's onDelete and not a previous car's.
            delete.setOnClickListener { item.onDelete() }
        }
    }
}
