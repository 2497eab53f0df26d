/*
 * Binds one HouseMemberBean: name, phone, a role label from its type, an optional expiry line and
 * a face image loaded through Glide. Its edit and delete buttons report ACTION_EDIT or
 * ACTION_DELETE to onAction. Resources, scene, director flag and Activity are companion fields set
 * by bind and shared by every row. Before bind, roles and expiry are blank, faces are not loaded,
 * and editable() counts a missing scene as editable. Rows match by member id.
 */
package com.lorvalio.scan.access.item

import android.app.Activity
import android.content.res.Resources
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.lorvalio.core.adapter.AdapterItem
import com.lorvalio.core.adapter.ItemController
import com.lorvalio.scan.access.R
import com.lorvalio.scan.access.bean.v3.HouseMemberBean
import com.lorvalio.scan.access.bean.v3.ScenceDetail
import java.lang.ref.WeakReference

/**
 * One member of a house: face, name, phone, role and expiry, with edit and delete. onAction gets
 * ACTION_DELETE (1) or ACTION_EDIT (2).
 */
class MemberItem(private val member: HouseMemberBean, private val onAction: (Int) -> Unit) : AdapterItem {

    companion object {
        const val ACTION_DELETE = 1
        const val ACTION_EDIT = 2

        private var resources: Resources? = null
        private var scence: ScenceDetail? = null
        private var isDirector = false
        /**
         * Held weakly so the rows do not keep the screen alive; once it is collected, face loading
         * is skipped.
         */
        private var activity: WeakReference<Activity>? = null

        /** Sets what the rows need: role names, the scene, whether the user directs it, and the screen that loads faces. */
        fun bind(resources: Resources, scence: ScenceDetail, isDirector: Boolean, activity: Activity) {
            // Each call overwrites all four values for every row, including rows already shown.
            this.resources = resources
            this.scence = scence
            this.isDirector = isDirector
            this.activity = WeakReference(activity)
        }

        /** Members of a type "4" scene are managed by its director only; elsewhere by the user. */
        internal fun editable() = scence?.type != "4" || isDirector

        /**
         * Maps the type to a string: for example "3" gives member_role_family, while null or any
         * unlisted value gives member_role_temporary. It returns null before bind.
         */
        internal fun roleName(type: String?): String? = resources?.getString(when (type) {
            "1" -> R.string.member_role_owner
            "2" -> R.string.member_role_tenant
            "3" -> R.string.member_role_family
            "4" -> R.string.member_role_director
            else -> R.string.member_role_temporary
        })
    }

    override fun controller(): ItemController = Controller

    override fun isSameItem(other: AdapterItem) = other is MemberItem && other.member.id == member.id

    override fun isSameContent(other: AdapterItem) = other is MemberItem && other.member == member

    private object Controller : ItemController {

        override fun createViewHolder(parent: ViewGroup) = parent.inflateHolder(R.layout.item_member)

        override fun bindViewHolder(holder: RecyclerView.ViewHolder, item: AdapterItem) {
            item as MemberItem
            val view = holder.itemView
            val member = item.member
            view.findViewById<TextView>(R.id.member_name).text = member.name
            view.findViewById<TextView>(R.id.member_phone).text = member.phone
            view.findViewById<TextView>(R.id.member_role).text = roleName(member.type)
            // With no overTime the text is set to null, which clears an expiry left over in a
            // recycled row.
            view.findViewById<TextView>(R.id.member_over_time).text =
                member.overTime?.let { resources?.getString(R.string.member_over_time, it) }
            // Glide.with(activity) ties the load to that Activity's lifecycle.
            activity?.get()?.let { Glide.with(it).load(member.face).into(view.findViewById<ImageView>(R.id.member_face)) }
            // One visibility serves both buttons: in a type "4" scene with isDirector false, both
            // are hidden.
            val actions = if (editable()) View.VISIBLE else View.GONE
            view.findViewById<View>(R.id.member_edit).visibility = actions
            view.findViewById<View>(R.id.member_delete).visibility = actions
            // Listeners are attached even when the buttons are hidden; they are replaced on every
            // bind so they call the current member's onAction.
            view.findViewById<View>(R.id.member_edit).setOnClickListener { item.onAction(ACTION_EDIT) }
            view.findViewById<View>(R.id.member_delete).setOnClickListener { item.onAction(ACTION_DELETE) }
        }
    }
}
