/*
 * Drives the remote-open fragment and MainActivity's tabs under Robolectric against the backend
 * from BackendTestRule. The scene comes either from a saved community or, with auto-location on,
 * from a mocked position. The tests check the header, the device list, openings recorded by the
 * server, camera rows starting the video screen, and both tab headers opening the community
 * picker. One test pumps the main looper by hand so a fragment can be removed while an opening's
 * reply is still pending.
 */
package com.lorvalio.scan.access.fragment

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.lorvalio.scan.access.BackendTestRule
import com.lorvalio.scan.access.R
import com.lorvalio.scan.access.laidOutRows
import com.lorvalio.scan.access.locateAt
import com.lorvalio.scan.access.activity.CameraVideoActivity
import com.lorvalio.scan.access.activity.ChangeCommunityActivity
import com.lorvalio.scan.access.activity.MainActivity
import com.lorvalio.scan.access.utils.ShareUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MainScreensTest {

    @get:Rule
    val backend = BackendTestRule()

    /**
     * A getter, so each access returns the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    private fun host(fragment: Fragment): FragmentActivity {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        return activity
    }

    @Test
    fun remoteOpenPicksTheNearestSceneAndOpensItsDoor() {
        // Auto-location plus a position near one scene lets the fragment choose that scene itself.
        ShareUtils.setAutoLocation(true, app, "13800138000auto_location")
        locateAt(30.2085, 120.2100)
        val fragment = RemoteOpenFragment()
        val activity = host(fragment)
        val view = fragment.requireView()
        backend.waitFor { view.findViewById<TextView>(R.id.head_tv).text == "创新园区" }
        val list = view.findViewById<RecyclerView>(R.id.remote_list)
        backend.waitFor { list.adapter?.itemCount == 1 }
        list.laidOutRows().single().performClick()
        backend.waitFor { backend.server.openings.any { it.devId == "d3" } }
        // Waiting for the loading layout to hide ensures the first opening has finished before the
        // failure case starts.
        backend.waitFor { view.findViewById<View>(R.id.layout_loading).visibility == View.GONE }
        // A failed opening, then another one is started and the screen is left before its reply
        // comes and before the failure message is reset.
        backend.server.forcedStatus = 500
        // With the forced status set, this opening is answered with an error and the fail text
        // must become visible.
        list.laidOutRows().single().performClick()
        backend.waitFor { view.findViewById<View>(R.id.loading_tv_fail).visibility == View.VISIBLE }
        backend.server.forcedStatus = null
        list.laidOutRows().single().performClick()
        // The main looper runs only until the server has the request, so its reply is not handled yet.
        val looper = shadowOf(Looper.getMainLooper())
        // Each round runs one queued main-looper task, or sleeps 10 ms when the queue is idle so
        // server threads can proceed; once two openings are recorded the remaining rounds do
        // nothing.
        repeat(500) {
            if (backend.server.openings.size < 2) {
                if (looper.isIdle) Thread.sleep(10) else looper.runOneTask()
            }
        }
        assertEquals(2, backend.server.openings.size)
        // Removing the fragment and then idling three seconds lets the pending reply and any
        // delayed reset arrive after the view is gone; the test passes if nothing throws.
        activity.supportFragmentManager.beginTransaction().remove(fragment).commitNow()
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
    }

    @Test
    fun remoteOpenShowsTheSavedSceneAndItsCameras() {
        // A saved community replaces location, so the header and list come from the server's first
        // scene.
        ShareUtils.setCommunity(backend.server.scenes[0].toString(), app, "13800138000community")
        val fragment = RemoteOpenFragment()
        val activity = host(fragment)
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.remote_list)
        backend.waitFor { list.adapter?.itemCount == 2 }
        assertEquals("青松小区", fragment.requireView().findViewById<TextView>(R.id.head_tv).text)
        list.laidOutRows().first { it.findViewById<TextView>(R.id.device_name).text == "北门" }.performClick()
        val camera = shadowOf(activity).nextStartedActivity
        assertEquals(CameraVideoActivity::class.java.name, camera.component!!.className)
        // A camera row must pass isEz as true and the camera serial to the video screen.
        assertTrue(camera.getBooleanExtra("isEz", false))
        assertEquals("CAM0001", camera.getStringExtra("cameraSerialNumber"))
    }

    @Test
    fun freshSignInGetsTheListsSceneAndCanSwitchOnBothTabs() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Clicks a tab item, waits until the fragment under that tag is visible, then returns its
        // view.
        fun tab(item: Int, tag: String): View {
            main.findViewById<View>(item).performClick()
            backend.waitFor { main.supportFragmentManager.findFragmentByTag(tag)?.isVisible == true }
            return main.supportFragmentManager.findFragmentByTag(tag)!!.requireView()
        }
        // Nothing is saved first, so the scene on both tabs comes from the fresh sign-in.
        val remote = tab(R.id.remote_open_item, "two")
        backend.waitFor { remote.findViewById<RecyclerView>(R.id.remote_list).adapter?.itemCount == 1 }
        assertEquals("创新园区", remote.findViewById<TextView>(R.id.head_tv).text)
        remote.findViewById<View>(R.id.head_btn).performClick()
        assertEquals(ChangeCommunityActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        val mine = tab(R.id.mine_item, "three")
        backend.waitFor { mine.findViewById<TextView>(R.id.head_tv).text == "创新园区" }
        mine.findViewById<View>(R.id.head_btn).performClick()
        assertEquals(ChangeCommunityActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }
}
