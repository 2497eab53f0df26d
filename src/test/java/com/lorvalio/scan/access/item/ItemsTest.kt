/*
 * Checks list row items, the option adapter and the main pager adapter under Robolectric. The
 * first test binds a mixed list of member, divider, setting and visitor items into a RecyclerView
 * and lays it out at a fixed 1080 by 1920 size so every row gets a view holder. It then reads
 * texts and visibilities and clicks buttons, gathering the action codes the items report into one
 * list. The other two tests check that each adapter yields its label or its page.
 */
package com.lorvalio.scan.access.item

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.lorvalio.core.adapter.bind
import com.lorvalio.scan.access.R
import com.lorvalio.scan.access.adapter.MainPagerAdapter
import com.lorvalio.scan.access.adapter.OptionAdapter
import com.lorvalio.scan.access.bean.v3.HouseMemberBean
import com.lorvalio.scan.access.bean.v3.ScenceDetail
import com.lorvalio.scan.access.bean.v3.VisitorBean
import com.lorvalio.scan.access.fragment.TimeOption
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ItemsTest {

    @Test
    fun rowsShowTheirBeansAndSendTheirActions() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val list = RecyclerView(activity)
        val actions = mutableListOf<Int>()
        // In a type "4" scene only its director may edit members.
        MemberItem.bind(activity.resources, ScenceDetail(id = "s1", name = "Park", type = "4"), false, activity)
        list.bind(listOf(
            MemberItem(HouseMemberBean(id = "m1", name = "Li", type = "2")) { actions.add(it) },
            DividerItem(),
            SettingItem.SettingItemBuilder(R.drawable.icon_checked, "版本信息", "3.0.24") { actions.add(9) }.build(),
            VisitorItem(VisitorBean(id = "v1", name = "Wang", visitTime = "a", invalidDate = "b")) { actions.add(it) }
        ))
        // The list is attached to no window, so measuring and laying it out by hand is what
        // creates the view holders that row() looks up.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        fun row(position: Int) = list.findViewHolderForAdapterPosition(position)!!.itemView

        assertEquals("Li", row(0).findViewById<TextView>(R.id.member_name).text)
        assertEquals("租客", row(0).findViewById<TextView>(R.id.member_role).text)
        // Under the scene set above, the delete button stays hidden for this member.
        assertEquals(View.GONE, row(0).findViewById<View>(R.id.member_delete).visibility)
        assertEquals("3.0.24", row(2).findViewById<TextView>(R.id.company_txt).text)
        // The visitor row joins visit time and invalid date with the range text between them.
        assertEquals("a 至 b", row(3).findViewById<TextView>(R.id.visitor_time).text)

        row(2).performClick()
        row(3).findViewById<View>(R.id.visitor_qr_btn).performClick()
        row(3).findViewById<View>(R.id.visitor_again_btn).performClick()
        // The setting row adds 9 from its own lambda, while the visitor buttons pass their type
        // constants; the member row is never clicked, so it adds nothing.
        assertEquals(listOf(9, VisitorItem.TYPE_QR_CODE, VisitorItem.TYPE_INVITE_AGAIN), actions)
    }

    @Test
    fun optionAdapterShowsLabels() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // A null convertView forces the adapter to build a new row, which must be a TextView.
        val view = OptionAdapter(listOf(TimeOption("一天一次有效"))).getView(0, null, FrameLayout(activity))
        assertEquals("一天一次有效", (view as TextView).text.toString())
    }

    @Test
    fun mainPagerAdapterPagesItsFragments() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val page = Fragment()
        val adapter = MainPagerAdapter(activity.supportFragmentManager, arrayListOf(page))
        // Pairs count and first page so one assertion checks both.
        assertEquals(1 to page, adapter.count to adapter.getItem(0))
    }
}
