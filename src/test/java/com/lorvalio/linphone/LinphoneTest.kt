/*
 * Robolectric tests of the SIP layer: the LinphoneManager singleton, its core, and the
 * CallActivity that follows calls. A call is simulated by having the core receive it and iterate
 * once. Each test then reads back the core's accounts, the audio mode, the vibrator and the
 * started activities. The SIP server address and the API base URL are process-wide settings, so
 * setup points SIP at loopback, and teardown releases the engine and restores both defaults.
 */
package com.lorvalio.linphone

import android.graphics.drawable.BitmapDrawable
import android.media.AudioManager
import android.net.ConnectivityManager
import android.os.Vibrator
import android.widget.ImageView
import android.widget.TextView
import com.lorvalio.backend.BackendServer
import com.lorvalio.linphone.activity.CallActivity
import com.lorvalio.linphone.manager.LinphoneManager
import com.lorvalio.scan.access.api.ApiClient
import com.lorvalio.scan.access.utils.UserSession
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.linphone.core.Call
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LinphoneTest {

    private val app by lazy { RuntimeEnvironment.getApplication() }
    private val manager by lazy { LinphoneManager.getInstance() } // started by App
    private val core by lazy { manager.core }

    @Before
    fun sipServerOnLoopback() {
        LinphoneManager.serverAddress = "127.0.0.1:5060"
    }

    @After
    fun release() {
        // The test may already have released the engine, in which case getInstance() returns null,
        // hence the null check.
        LinphoneManager.getInstance()?.releaseLinphone()
        ApiClient.baseUrl = ApiClient.DEFAULT_BASE_URL
        LinphoneManager.serverAddress = LinphoneManager.DEFAULT_SERVER_ADDRESS
    }

    /**
     * iterate() makes the core process the incoming call, so its listeners for ringing, vibration
     * and starting the call screen have run before the caller asserts anything.
     */
    private fun ring(from: String): Call = core.receiveCall("sip:$from@203.0.113.10").also { core.iterate() }

    /**
     * Checks the condition, sleeps 10 ms and drains the main looper, up to 300 times (about three
     * seconds). It then asserts once more, so a timeout fails the test.
     */
    private fun waitFor(done: () -> Boolean) {
        repeat(300) {
            if (done()) return
            Thread.sleep(10)
            ShadowLooper.idleMainLooper()
        }
        assertTrue(done())
    }

    @Test
    fun startCopiesTheFilesAndConfiguresTheCoreOnceOn() {
        val ringFile = File(app.filesDir, "notes_of_the_optimistic.mkv")
        // The ringtone must be a byte-for-byte copy of the raw resource in the app's files folder.
        // The core must ring from that path with an incoming-call timeout of 120.
        assertTrue(ringFile.readBytes().contentEquals(app.resources.openRawResource(R.raw.notes_of_the_optimistic).readBytes()))
        for (name in listOf(".linphonerc", "lpconfig.xsd", "linphonerc", "linphone_assistant_create.rc", "default_assistant_create.rc")) {
            assertTrue(name, File(app.filesDir, name).length() > 0)
        }
        assertEquals(ringFile.path, core.ring)
        assertEquals(120, core.incTimeout)
    }

    @Test
    fun loginReplacesTheAccountAndLogoutRemovesIt() {
        // An empty username must add no account.
        manager.login("", "secret")
        assertEquals(0, core.proxyConfigList.size)
        // A second login replaces the first. The result must be one proxy config, set as the
        // default, whose identity is built from the username and the loopback server address over
        // UDP, plus one auth entry holding the second password.
        manager.login("1001", "secret")
        manager.login("1002", "secret2")
        val proxy = core.proxyConfigList.single()
        assertSame(proxy, core.defaultProxyConfig)
        assertEquals("1002", proxy.identityAddress.username)
        assertEquals("sip:1002@127.0.0.1:5060;transport=udp", proxy.identityAddress.asStringUriOnly())
        assertEquals("secret2", core.authInfoList.single().password)
        manager.logout()
        assertEquals(0, core.proxyConfigList.size)
        assertEquals(0, core.authInfoList.size)
    }

    @Test
    fun releaseDropsTheEngineAndTheCallScreenClosesWithout() {
        // Keeps this core in a local variable so it can still be inspected after releaseLinphone.
        val core = core
        manager.login("1001", "secret")
        manager.releaseLinphone()
        assertNull(LinphoneManager.getInstance())
        assertEquals(0, core.authInfoList.size)
        // After release, a ringing call must not reach the manager, and a CallActivity opened with
        // no call must finish at once.
        ring("door-east")
        assertNull(manager.ringingCall)
        assertTrue(Robolectric.buildActivity(CallActivity::class.java).setup().get().isFinishing)
    }

    @Test
    fun reachabilityFollowsTheActiveNetwork() {
        val connectivityManager = app.getSystemService(ConnectivityManager::class.java)
        // The current network is saved so it can be restored later. With no active network, the
        // core must report itself unreachable.
        val network = connectivityManager.activeNetworkInfo
        val connectivity = shadowOf(connectivityManager)
        connectivity.setActiveNetworkInfo(null)
        manager.updateNetworkReachability()
        assertFalse(core.isNetworkReachable)
        connectivity.setActiveNetworkInfo(network)
        manager.updateNetworkReachability()
        assertTrue(core.isNetworkReachable)
    }

    @Test
    fun oneCallAtATimeAndItsEndClosesTheScreen() {
        val audio = app.getSystemService(AudioManager::class.java)
        val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
        // The first call must start CallActivity, switch audio to ringtone mode and start the
        // vibrator.
        val first = ring("door-east")
        assertEquals(CallActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertEquals(AudioManager.MODE_RINGTONE, audio.mode)
        assertTrue(vibrator.isVibrating)
        val screen = Robolectric.buildActivity(CallActivity::class.java).setup().get()
        assertFalse(screen.isFinishing)

        // A second call while one is ringing is released at once. It leaves one call in the core,
        // starts no screen and leaves the vibration running.
        val second = ring("door-north")
        assertEquals(Call.State.Released, second.state)
        assertEquals(1, core.callsNb)
        assertNull(shadowOf(app).nextStartedActivity)
        assertTrue(vibrator.isVibrating)

        // Ending the call and iterating must restore normal audio, stop the vibration, turn the
        // mic off and finish the call screen.
        first.terminate()
        core.iterate()
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
        assertFalse(vibrator.isVibrating)
        assertFalse(core.micEnabled())
        assertTrue(screen.isFinishing)
    }

    @Test
    fun callScreenShowsTheCallerAndOpensItsDoor() {
        val server = BackendServer().start()
        try {
            ApiClient.baseUrl = server.url()
            // The server maps token t1 to a user, and saving that token in the session makes the
            // app's requests count as that user.
            server.tokens["t1"] = "13800138000"
            UserSession.saveToken("t1")
            manager.login("1001", "secret")
            ring("door-east")
            // The mic is turned off first, to show that opening the call screen turns it back on.
            core.enableMic(false)
            val screen = Robolectric.buildActivity(CallActivity::class.java).setup().get()
            assertTrue(core.micEnabled())
            val avatar = screen.findViewById<ImageView>(R.id.call_avatar)
            // The caller's avatar arrives from the server asynchronously, so the test waits until
            // a decoded bitmap has been set.
            waitFor { avatar.drawable != null }
            assertTrue((avatar.drawable as BitmapDrawable).bitmap.width > 0)
            assertEquals("青松小区 东门", screen.findViewById<TextView>(R.id.call_device_info).text.toString())

            // Opening the door posts to the server. The test waits for both the recorded opening
            // and the status text, then checks the device id and the opened message.
            screen.findViewById<TextView>(R.id.call_open_door).performClick()
            waitFor { server.openings.isNotEmpty() && screen.findViewById<TextView>(R.id.call_door_state).text.isNotEmpty() }
            assertEquals("d1", server.openings.single().devId)
            assertEquals(screen.getString(R.string.call_door_opened), screen.findViewById<TextView>(R.id.call_door_state).text.toString())
        } finally {
            server.stop()
        }
    }
}
