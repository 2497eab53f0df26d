/*
 * Checks that the scene home screen titles itself from its scenceDetail extra. It also checks that
 * the menu rows and the message button start the member, house and message screens with the extras
 * those screens read.
 */
package com.lorvalio.scan.access.activity

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lorvalio.scan.access.BackendTestRule
import com.lorvalio.scan.access.R
import com.lorvalio.scan.access.rowWithText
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
        fun row(title: String) = menu.rowWithText(title)

        row("人员管理").performClick()
        // The member screen starts only after some async step, so the test waits for any started
        // activity before taking it; h1 and its house name are not part of the scene passed in.
        backend.waitFor { shadowOf(home).peekNextStartedActivity() != null }
        val members = shadowOf(home).nextStartedActivity
        assertEquals(MemberManageActivity::class.java.name, members.component!!.className)
        assertEquals("h1", members.getStringExtra("housId"))
        assertEquals("1栋1单元101", members.getStringExtra("houseName"))

        row("我的房屋").performClick()
        assertEquals(HouseManageActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        home.findViewById<View>(R.id.messageBtn).performClick()
        // The message button passes on a scene equal to the one it was started with.
        assertEquals(scene, shadowOf(home).nextStartedActivity.getSerializableExtra("scenceDetail"))
    }

}
