package com.lorvalio.scan.access.activity

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lorvalio.scan.access.BackendTestRule
import com.lorvalio.scan.access.R
import com.lorvalio.scan.access.bean.v3.ScenceDetail
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SceneHomeTest {

    @get:Rule
    val backend = BackendTestRule()

    @Test
    fun menuOpensTheScreensWithTheExtrasTheyRead() {
        val scene = ScenceDetail(id = "s1", name = "青松小区")
        val home = Robolectric.buildActivity(SceneHomeActivity::class.java, Intent().putExtra("scenceDetail", scene)).setup().get()
        assertEquals("青松小区", home.findViewById<TextView>(R.id.scene_title).text)
        val menu = home.findViewById<RecyclerView>(R.id.menuRecyclerView)
        menu.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        menu.layout(0, 0, 1080, 1920)
        fun row(title: String) = (0 until menu.childCount).map { menu.getChildAt(it) }.first { hasText(it, title) }

        row("人员管理").performClick()
        backend.waitFor { shadowOf(home).peekNextStartedActivity() != null }
        val members = shadowOf(home).nextStartedActivity
        assertEquals(MemberManageActivity::class.java.name, members.component!!.className)
        assertEquals("h1", members.getStringExtra("housId"))
        assertEquals("1栋1单元101", members.getStringExtra("houseName"))

        row("我的房屋").performClick()
        assertEquals(HouseManageActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        home.findViewById<View>(R.id.messageBtn).performClick()
        assertEquals(scene, shadowOf(home).nextStartedActivity.getSerializableExtra("scenceDetail"))
    }

    private fun hasText(view: View, text: String): Boolean {
        val found = ArrayList<View>()
        view.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
        return found.isNotEmpty()
    }
}
