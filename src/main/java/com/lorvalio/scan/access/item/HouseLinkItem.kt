/*
 * Shows one HouseLinkInfo by its location name; a tap starts MemberManageActivity for that house
 * with a slide-in from the right. The scene, the launching Activity and the director flag are
 * companion fields shared by all rows, so create must run before any row is tapped. Rows match by
 * link id and refresh when two links are not equal.
 */
package com.lorvalio.scan.access.item

import android.app.Activity
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lorvalio.core.adapter.AdapterItem
import com.lorvalio.core.adapter.ItemController
import com.lorvalio.core.util.IntentUtils2
import com.lorvalio.scan.access.activity.MemberManageActivity
import com.lorvalio.scan.access.R
import com.lorvalio.scan.access.bean.v3.HouseLinkInfo
import com.lorvalio.scan.access.bean.v3.ScenceDetail
import java.lang.ref.WeakReference

/**
 * One house (or office) of a scene; a tap opens its members.
 */
class HouseLinkItem(private val link: HouseLinkInfo) : AdapterItem {

    companion object {
        private var scence: ScenceDetail? = null
        private var activity: WeakReference<Activity>? = null
        private var isDirector = false

        /** Sets the scene, the screen that opens the members, and whether the user directs the scene. */
        fun create(scence: ScenceDetail, activity: Activity, isDirector: Boolean) {
            // A later call replaces these values for every row, including rows already on screen.
            this.scence = scence
            this.activity = WeakReference(activity)
            this.isDirector = isDirector
        }
    }

    override fun controller(): ItemController = Controller

    override fun isSameItem(other: AdapterItem) = other is HouseLinkItem && other.link.id == link.id

    override fun isSameContent(other: AdapterItem) = other is HouseLinkItem && other.link == link

    private fun openMembers() {
        // Does nothing when create never ran or the Activity held weakly has been collected.
        val activity = activity?.get() ?: return
        // MemberManageActivity reads the house id under "housId".
        activity.startActivity(IntentUtils2.createIntent(activity, MemberManageActivity::class.java,
            "scenceDetail" to scence,
            "housId" to (link.houseId ?: ""),
            "isDirector" to isDirector,
            "houseName" to (link.houseDetail?.locationName ?: ""),
            "type" to (link.type ?: "")
        ))
        // Called right after startActivity so that this launch uses the slide animations.
        activity.overridePendingTransition(R.anim.translation_right_in, R.anim.translation_right_out)
    }

    private object Controller : ItemController {

        override fun createViewHolder(parent: ViewGroup) = parent.inflateHolder(R.layout.item_house_link)

        override fun bindViewHolder(holder: RecyclerView.ViewHolder, item: AdapterItem) {
            item as HouseLinkItem
            // A link without houseDetail gets null text, which clears the name in a recycled row.
            holder.itemView.findViewById<TextView>(R.id.house_name).text = item.link.houseDetail?.locationName
            holder.itemView.setOnClickListener { item.openMembers() }
        }
    }
}
