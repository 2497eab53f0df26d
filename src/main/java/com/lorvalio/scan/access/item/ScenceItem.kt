/*
 * Shows one community's name and address, with a check mark when its id equals chosenId; a tap
 * passes the ScenceDetail to onClick. chosenId is read by initialize and shared by every row. Rows
 * bound before initialize runs, or after the choice changes without a new call, compare against an
 * old value. Rows match by id.
 */
package com.lorvalio.scan.access.item

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.lorvalio.core.adapter.AdapterItem
import com.lorvalio.core.adapter.ItemController
import com.lorvalio.scan.access.R
import com.lorvalio.scan.access.bean.v3.ScenceDetail
import com.lorvalio.scan.access.utils.ShareUtils
import com.lorvalio.scan.access.utils.UserSession

/**
 * One community: its name and address, marked when it is the one the user chose; a tap hands it to onClick.
 */
class ScenceItem(private val scence: ScenceDetail, private val onClick: (ScenceDetail) -> Unit) : AdapterItem {

    companion object {
        private var chosenId: String? = null

        /** Reads the community the user chose, saved as JSON under the phone + "community" key. */
        fun initialize(activity: Activity) {
            // Kotlin concatenation turns a null phone into "null", so with no user the key read is
            // "nullcommunity".
            val json = ShareUtils.getString(activity, UserSession.getUser()?.phone + "community")
            // runCatching turns malformed JSON into null, so a missing or unreadable choice marks
            // no row that has an id.
            chosenId = runCatching { Gson().fromJson(json, ScenceDetail::class.java)?.id }.getOrNull()
        }
    }

    override fun controller(): ItemController = Controller

    override fun isSameItem(other: AdapterItem) = other is ScenceItem && other.scence.id == scence.id

    override fun isSameContent(other: AdapterItem) = other is ScenceItem && other.scence == scence

    private object Controller : ItemController {

        override fun createViewHolder(parent: ViewGroup) = parent.inflateHolder(R.layout.item_scence)

        override fun bindViewHolder(holder: RecyclerView.ViewHolder, item: AdapterItem) {
            item as ScenceItem
            holder.itemView.findViewById<TextView>(R.id.scence_name).text = item.scence.name
            holder.itemView.findViewById<TextView>(R.id.scence_address).text = item.scence.address
            // Compared at bind time, so a new chosenId shows only on rows that are rebound.
            holder.itemView.findViewById<View>(R.id.scence_checked).visibility =
                if (item.scence.id == chosenId) View.VISIBLE else View.GONE
            // Replaced on each bind, so the handed-over scene is always the row's current one.
            holder.itemView.setOnClickListener { item.onClick(item.scence) }
        }
    }
}
