/*
 * Lists one door device with its name and its address, falling back to bindingAddress when address
 * is null. It shows an opened marker when the device id is in the shared OpenedDevices store. That
 * store keeps one string set under "ids" in the "opened_devices" preferences. It does nothing
 * until init supplies a Context. Rows match by device id and refresh when two devices are not
 * equal.
 */
package com.lorvalio.scan.access.item

import android.content.Context
import android.content.SharedPreferences
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lorvalio.core.adapter.AdapterItem
import com.lorvalio.core.adapter.ItemController
import com.lorvalio.scan.access.R
import com.lorvalio.scan.access.bean.v3.DeviceInfoBean

/**
 * One door device: name and address, marked once the user has opened it; a tap runs onClick.
 */
class DeviceItem(private val device: DeviceInfoBean, private val onClick: () -> Unit) : AdapterItem {

    companion object {
        /**
         * There is one store for all rows, so init needs to run before rows are bound, or every
         * marker stays hidden.
         */
        val store = OpenedDevices()
    }

    /** Ids of the devices the user opened, kept in SharedPreferences. */
    class OpenedDevices {
        private var prefs: SharedPreferences? = null

        fun init(context: Context) {
            prefs = context.getSharedPreferences("opened_devices", Context.MODE_PRIVATE)
        }

        /**
         * Replaces the whole stored set with ids, dropping duplicates; apply writes in the
         * background, and before init the call does nothing.
         */
        fun save(ids: List<String>) {
            prefs?.edit()?.putStringSet("ids", ids.toSet())?.apply()
        }

        /**
         * False when init has not run, when no set was ever saved, or when id is not in it.
         */
        internal fun contains(id: String) = prefs?.getStringSet("ids", null)?.contains(id) == true
    }

    override fun controller(): ItemController = Controller

    override fun isSameItem(other: AdapterItem) = other is DeviceItem && other.device.id == device.id

    override fun isSameContent(other: AdapterItem) = other is DeviceItem && other.device == device

    private object Controller : ItemController {

        override fun createViewHolder(parent: ViewGroup) = parent.inflateHolder(R.layout.item_device)

        override fun bindViewHolder(holder: RecyclerView.ViewHolder, item: AdapterItem) {
            item as DeviceItem
            holder.itemView.findViewById<TextView>(R.id.device_name).text = item.device.devName
            holder.itemView.findViewById<TextView>(R.id.device_address).text =
                item.device.address ?: item.device.bindingAddress
            // The store is read at bind time, so a later save shows on a row only once it is
            // rebound.
            holder.itemView.findViewById<View>(R.id.device_opened).visibility =
                if (store.contains(item.device.id)) View.VISIBLE else View.GONE
            holder.itemView.setOnClickListener { item.onClick() }
        }
    }
}
