/*
 * Calls the camera SDK's static managers against a local CameraCloudServer under Robolectric. Each
 * test gets a new cloud, initialises the SDK with that cloud's URL, and stops the cloud
 * afterwards. Most tests then set an access token issued by the cloud before calling device APIs.
 * The assertions compare SDK results with the cloud's stored state, check how cloud and local
 * errors surface as BaseException codes, and check that player callbacks arrive on the main
 * looper.
 */
package com.oblatix.opensdk

import android.os.Looper
import com.oblatix.cloud.CameraCloudServer
import com.videogo.exception.BaseException
import com.videogo.openapi.EZAuthManager
import com.videogo.openapi.EZBaseCoreManager
import com.videogo.openapi.EZConstants
import com.videogo.openapi.EZDeviceApiManager
import com.videogo.openapi.EZOpenSDK
import com.videogo.openapi.EZPlayer
import com.videogo.openapi.OnEZPlayerCallBack
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CameraSdkTest {
    private lateinit var cloud: CameraCloudServer

    @Before
    fun initSdk() {
        cloud = CameraCloudServer()
        // The same cloud URL is passed for both server addresses, so every SDK request goes to
        // this cloud.
        EZBaseCoreManager.initSDK(RuntimeEnvironment.getApplication(), "test-app-key", cloud.url(), cloud.url())
    }

    @After
    fun stopCloud() = cloud.stop()

    /**
     * Returns the code of the BaseException thrown by call and fails the test if call returns
     * normally; the trailing return 0 is there only because Kotlin treats fail as returning.
     */
    private fun errorCode(call: () -> Unit): Int {
        try {
            call()
        } catch (e: BaseException) {
            return e.errorCode
        }
        fail("no BaseException")
        return 0
    }

    @Test
    fun tokenSetListsDevicesAndClearedTokenIsRefused() {
        val token = cloud.issueAccessToken()
        EZOpenSDK.setAccessToken(token)
        assertTrue(EZAuthManager.isLogin())
        assertEquals(token, EZAuthManager.getEZAccessToken().accessToken)
        val devices = EZDeviceApiManager.getDeviceList(0, 10)
        assertEquals(listOf("C10000001", "C10000002"), devices.map { it.deviceSerial })
        assertEquals("Front door", devices[0].deviceName)

        // A null token logs the SDK out and leaves no stored token.
        EZOpenSDK.setAccessToken(null)
        assertFalse(EZAuthManager.isLogin())
        assertNull(EZAuthManager.getEZAccessToken())
        // The cloud's token error reaches the caller as the SDK's token-expired code.
        assertEquals(400902, errorCode { EZDeviceApiManager.getDeviceList(0, 10) })
    }

    @Test
    fun deviceCallsChangeTheCloud() {
        EZOpenSDK.setAccessToken(cloud.issueAccessToken())
        // Each setter returns true and changes the cloud's record, which getDeviceInfo then reads
        // back, with defence on read as 1.
        assertTrue(EZDeviceApiManager.setDeviceName("C10000002", "Back yard"))
        assertTrue(EZDeviceApiManager.setDefence("C10000002", EZConstants.EZDefenceStatus.EZDefence_ON))
        val device = EZDeviceApiManager.getDeviceInfo("C10000002")
        assertEquals("Back yard", device.deviceName)
        assertEquals(1, device.defence)

        // The picture URL must sit under the cloud's pictures path for that serial, and the cloud
        // must have counted exactly one capture.
        val picture = EZDeviceApiManager.captureCamera("C10000001", 1)
        assertTrue(picture.startsWith(cloud.url() + "/pictures/C10000001/"))
        assertEquals(1, cloud.captureCount())

        // Sets the DDNS domain, not the name; pages are (start, size).
        assertTrue(EZDeviceApiManager.setDeviceDoamin("C10000001", "frontdoor"))
        assertEquals("frontdoor", cloud.device("C10000001").getString("domain"))
        assertEquals("Front door", cloud.device("C10000001").getString("deviceName"))
        assertEquals(1, EZDeviceApiManager.getDDNSDeviceList(1, 1).size)
    }

    @Test
    fun versionAndAlarmsAreTheCloudsValues() {
        EZOpenSDK.setAccessToken(cloud.issueAccessToken())
        val version = EZDeviceApiManager.getDeviceVersion("C10000001")
        // The current version is compared with the cloud's record rather than a fixed string,
        // while the latest version and the upgrade flag are fixed expectations.
        assertEquals(cloud.device("C10000001").getString("currentVersion"), version.currentVersion)
        assertEquals("V5.4.0 build 200101", version.latestVersion)
        assertEquals(1, version.isNeedUpgrade)
        // Null start and end times are passed, and exactly one alarm is expected.
        val alarm = EZDeviceApiManager.getAlarmList("C10000001", 0, 10, null, null).single()
        assertEquals("C10000001-a1", alarm.alarmId)
        assertEquals(10000, alarm.alarmType)
        assertEquals("2026-01-01 08:00:00", alarm.alarmTime)
        // The upgrade status is the reply's data, not its envelope.
        EZDeviceApiManager.upgradeDevice("C10000001")
        val upgrade = EZDeviceApiManager.getDeviceUpgradeStatus("C10000001")
        assertEquals(2, upgrade.upgradeStatus)
        assertEquals(100, upgrade.upgradeProgress)
    }

    @Test
    fun serverErrorReachesCallerWithItsCode() {
        EZOpenSDK.setAccessToken(cloud.issueAccessToken())
        // The cloud's "device not found" (20002) on the web layer.
        assertEquals(120002, errorCode { EZDeviceApiManager.setDeviceName("C99999999", "Nowhere") })
        // A serial the SDK refuses locally never reaches the cloud.
        assertEquals(400002, errorCode { EZDeviceApiManager.getDeviceInfo("bad") })
    }

    @Test
    fun playerReportsOnMainThread() {
        val events = mutableListOf<String>()
        // Every callback goes through add, which fails the test if it runs on any thread other
        // than the main one.
        val callBack = object : OnEZPlayerCallBack {
            private fun add(event: String) {
                assertEquals(Looper.getMainLooper(), Looper.myLooper())
                events.add(event)
            }

            override fun onPlaySuccess() = add("success")
            override fun onPlayFailed(e: BaseException) = add("failed ${e.errorCode}")
            override fun onCompletion() = add("completion")
            override fun onVideoSizeChange(videoWidth: Int, videoHeight: Int) = add("size ${videoWidth}x$videoHeight")
        }
        val player = EZPlayer.createPlayer("C10000001", 1)
        player.setOnEZPlayerCallBack(callBack)
        assertTrue(player.startRealPlay())
        // The events are read only after the main looper is idled, so callbacks posted there have
        // run.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("success", "size 1280x720"), events)
        assertTrue(player.closeSound())
        assertTrue(player.stopRealPlay())
        player.release()

        events.clear()
        // A player with no serial refuses to start and reports one failure with its code through
        // the same callback.
        val noDevice = EZPlayer.createPlayer(null, 1)
        noDevice.setOnEZPlayerCallBack(callBack)
        assertFalse(noDevice.startRealPlay())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("failed 400036"), events)
        noDevice.release()
    }
}
