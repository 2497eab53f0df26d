/*
 * Hosts the access-card fragments and the Mine fragment under Robolectric, with BackendTestRule
 * supplying a test backend and a waitFor loop for asynchronous results. Most tests save a
 * community, host a fragment in a bare FragmentActivity, click views by id, then read the next
 * started activity or a dialog found by tag in the child fragment manager. The Bluetooth test
 * swaps RxJava's computation scheduler for a TestScheduler so timed steps run only when the clock
 * is advanced, and resets the plugins afterwards.
 */
package com.lorvalio.scan.access.fragment

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.lorvalio.scan.access.BackendTestRule
import com.lorvalio.scan.access.R
import com.lorvalio.scan.access.rowWithText
import com.lorvalio.scan.access.activity.CodeScanActivity
import com.lorvalio.scan.access.activity.HelpActivity
import com.lorvalio.scan.access.activity.LoginActivity
import com.lorvalio.scan.access.activity.MainActivity
import com.lorvalio.scan.access.activity.NoticeListActivity
import com.lorvalio.scan.access.activity.SceneHomeActivity
import com.lorvalio.scan.access.activity.SettingActivity
import com.lorvalio.scan.access.activity.VisitorInviteActivity
import com.lorvalio.refresh.PullRefreshLayout
import com.lorvalio.scan.access.bean.v3.ScenceDetail
import com.lorvalio.scan.access.dialog.BleOpenDoorDialog
import com.lorvalio.scan.access.dialog.HelperPlayerDialog
import com.lorvalio.scan.access.utils.ShareUtils
import com.lorvalio.scan.access.utils.UserSession
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import io.reactivex.schedulers.TestScheduler
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CardsAndMineTest {

    @get:Rule
    val backend = BackendTestRule()

    /**
     * commitNow adds the fragment synchronously, so its view exists as soon as this returns and
     * requireView can be called straight away.
     */
    private fun host(fragment: Fragment): FragmentActivity {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        return activity
    }

    /**
     * Saves the server's first scene as the community under the test phone's key, so fragments
     * that read it start with a known scene.
     */
    private fun saveCommunity() =
        ShareUtils.setCommunity(backend.server.scenes[0].toString(), RuntimeEnvironment.getApplication(), "13800138000community")

    /**
     * Takes (consumes) the next started intent and returns its class name; a second call sees the
     * following intent, and no intent fails with a null error.
     */
    private fun FragmentActivity.started() = shadowOf(this).nextStartedActivity.component!!.className

    @Test
    fun accessCardOpensItsShortcutsAndDialogs() {
        saveCommunity()
        val card = EnableCardFragment()
        val activity = host(card)
        val view = card.requireView()
        view.findViewById<View>(R.id.enable_ll_help).performClick()
        assertEquals(HelpActivity::class.java.name, activity.started())
        // The click is repeated inside waitFor until a start is queued; peek leaves the intent in
        // place for started() to take.
        backend.waitFor {
            view.findViewById<View>(R.id.enable_rl_notice).performClick()
            shadowOf(activity).peekNextStartedActivity() != null
        }
        assertEquals(NoticeListActivity::class.java.name, activity.started())
        shadowOf(activity).grantPermissions(Manifest.permission.CAMERA)
        view.findViewById<View>(R.id.enable_ll_code_scan).performClick()
        assertEquals(CodeScanActivity::class.java.name, activity.started())

        view.findViewById<View>(R.id.enable_ll_show).performClick()
        backend.waitFor { card.childFragmentManager.findFragmentByTag("VideoPlayerDialog") is HelperPlayerDialog }
        (card.childFragmentManager.findFragmentByTag("VideoPlayerDialog") as HelperPlayerDialog).dismiss()
        view.findViewById<View>(R.id.ble_open_btn).performClick()
        backend.waitFor { card.childFragmentManager.findFragmentByTag("bleOpenDoorDialog") is BleOpenDoorDialog }
    }

    @Test
    fun aDoorFoundInTimeIsNotReportedMissing() {
        saveCommunity()
        val card = EnableCardFragment()
        val activity = host(card)
        // Only the computation scheduler is frozen on the test clock; IO work runs at once on the
        // calling thread via trampoline.
        val clock = TestScheduler()
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        try {
            shadowOf(activity).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
            card.requireView().findViewById<View>(R.id.ble_open_btn).performClick()
            fun status() = (card.childFragmentManager.findFragmentByTag("bleOpenDoorDialog") as? BleOpenDoorDialog)
                ?.view?.findViewById<TextView>(R.id.scan_status)?.text.toString()
            backend.waitFor { status() == "正在扫描设备..." }
            val door = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
            shadowOf(door).setName("一石蓝牙门禁")
            // Simulates discovery by broadcasting ACTION_FOUND with a named remote device, then
            // idles the looper so the receiver runs.
            activity.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, door))
            ShadowLooper.idleMainLooper()
            // Ten seconds later on the test clock the status must still be the scanning text, so a
            // door found in time is not reported missing.
            clock.advanceTimeBy(10, TimeUnit.SECONDS)
            ShadowLooper.idleMainLooper()
            assertEquals("正在扫描设备...", status())
        } finally {
            // Restores the default schedulers even when an assertion fails.
            RxJavaPlugins.reset()
        }
    }

    @Test
    fun expiredSessionOnTheCardLogsOut() {
        // Emptying the server's token store makes the saved token unknown to the server, so
        // MainActivity's authorised request is refused.
        backend.server.tokens.clear()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        backend.waitFor { main.isFinishing }
        assertFalse(UserSession.isLoggedIn())
        assertEquals(LoginActivity::class.java.name, main.started())
        assertTrue(ShadowToast.showedToast("登录过期,请重新登录"))
    }

    @Test
    fun disabledCardLeadsToLogin() {
        // An empty token means not logged in, so the activate button must lead to login.
        UserSession.saveToken("")
        val card = DisableCardFragment()
        val activity = host(card)
        card.requireView().findViewById<View>(R.id.active_btn).performClick()
        assertEquals(LoginActivity::class.java.name, activity.started())
    }

    @Test
    fun mineShowsTheUserAndSceneAndOpensItsMenu() {
        saveCommunity()
        val mine = MineFragment()
        val activity = host(mine)
        val view = mine.requireView()
        // Called by hand to run the fragment's on-shown path, since it was added directly rather
        // than switched to.
        mine.onHiddenChanged(false)
        backend.waitFor { view.findViewById<TextView>(R.id.toolBarTitle).text == "13800138000" }
        backend.waitFor { view.findViewById<TextView>(R.id.head_tv).text.isNotEmpty() }
        val menu = view.findViewById<RecyclerView>(R.id.mine_menu)
        fun row(title: String) = menu.rowWithText(title)
        row("访客邀请").performClick()
        val invite = shadowOf(activity).nextStartedActivity
        assertEquals(VisitorInviteActivity::class.java.name, invite.component!!.className)
        assertTrue(invite.hasExtra("scenceDetail"))
        row("设置").performClick()
        assertEquals(SettingActivity::class.java.name, activity.started())
    }

    @Test
    fun mineSceneRowOpensItsOwnSceneAndAPickSurvivesARefresh() {
        val mine = MineFragment()
        val activity = host(mine)
        val view = mine.requireView()
        mine.onHiddenChanged(false)
        val scenes = view.findViewById<RecyclerView>(R.id.scence_list)
        // No community is saved here, so the list holds whatever the server returns for the
        // account.
        backend.waitFor { scenes.adapter?.itemCount == 2 }
        scenes.rowWithText("青松小区").performClick()
        val home = shadowOf(activity).nextStartedActivity
        assertEquals(SceneHomeActivity::class.java.name, home.component!!.className)
        assertEquals("s1", (home.getSerializableExtra("scenceDetail") as ScenceDetail).id)

        saveCommunity()
        // Delivers a scene pick through onActivityResult, with the scene carried in the scenceBack
        // extra.
        mine.onActivityResult(1, 2, Intent().putExtra("scenceBack", ScenceDetail(id = "s1", name = "青松小区")))
        val head = view.findViewById<TextView>(R.id.head_tv)
        // The header is blanked so the wait can pass only after the refresh rewrites it, which
        // shows the pick survived.
        head.text = ""
        view.findViewById<PullRefreshLayout>(R.id.pull_refresh).autoRefresh()
        backend.waitFor { head.text.isNotEmpty() }
        assertEquals("青松小区", head.text)
    }
}
