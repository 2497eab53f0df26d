package com.lorvalio.scan.access.activity

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.lorvalio.core.dialog.ConfirmDialog
import com.lorvalio.scan.access.BackendTestRule
import com.lorvalio.scan.access.R
import com.lorvalio.scan.access.bean.v3.ScenceDetail
import com.lorvalio.scan.access.utils.ShareUtils
import com.lorvalio.scan.access.utils.UserSession
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.Calendar
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class HouseScreensTest {

    @get:Rule
    val backend = BackendTestRule()

    private val village = ScenceDetail(address = "青松路1号", longitude = "120.1551", latitude = "30.2741", id = "s1", name = "青松小区", type = "1")

    private inline fun <reified T : Activity> start(intent: Intent? = null): T =
        Robolectric.buildActivity(T::class.java, intent).setup().get()

    /** Waits for the condition, letting delayed posts (auto refresh, form opening) come due. */
    private fun settle(condition: () -> Boolean) = backend.waitFor {
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
        condition()
    }

    private fun RecyclerView.row(position: Int): View {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun members(houseId: String) = backend.server.members[houseId].orEmpty()

    private fun locateAt(latitude: Double, longitude: Double) {
        val context = RuntimeEnvironment.getApplication()
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = shadowOf(context.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        manager.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).also {
            it.latitude = latitude
            it.longitude = longitude
            it.time = System.currentTimeMillis()
        })
    }

    private fun ChangeCommunityActivity.nearest(): CharSequence {
        val list = findViewById<RecyclerView>(R.id.remote_community_list)
        settle { list.adapter?.itemCount == backend.server.scenes.size && findViewById<TextView>(R.id.card_title).text != getString(R.string.houses_locating) }
        return findViewById<TextView>(R.id.card_title).text
    }

    private val autoKey get() = UserSession.getUser()?.phone + "auto_location"

    @Test
    fun theNearestSceneIsChosenAutomaticallyAndAnyCanBePicked() {
        locateAt(30.2090, 120.2080)
        val auto = start<ChangeCommunityActivity>()
        assertEquals("创新园区", auto.nearest())
        auto.findViewById<CheckBox>(R.id.autom_cb).performClick()
        assertEquals(2, shadowOf(auto).resultCode)
        assertEquals("s2", (shadowOf(auto).resultIntent.getSerializableExtra("scenceBack") as ScenceDetail).id)
        assertTrue(ShareUtils.getBoolean(auto, autoKey))

        val manual = start<ChangeCommunityActivity>()
        val list = manual.findViewById<RecyclerView>(R.id.remote_community_list)
        settle { list.adapter?.itemCount == 2 }
        list.row(0).performClick()
        assertEquals("s1", (shadowOf(manual).resultIntent.getSerializableExtra("scenceBack") as ScenceDetail).id)
        assertEquals("s1", JSONObject(ShareUtils.getString(manual, UserSession.getUser()?.phone + "community")).getString("id"))
        assertFalse(ShareUtils.getBoolean(manual, autoKey))
        assertTrue(manual.isFinishing)
    }

    @Test
    fun autoLocationNeedsAFix() {
        val screen = start<ChangeCommunityActivity>()
        settle { screen.findViewById<RecyclerView>(R.id.remote_community_list).adapter?.itemCount == 2 }
        screen.findViewById<CheckBox>(R.id.autom_cb).performClick()
        assertFalse(screen.findViewById<CheckBox>(R.id.autom_cb).isChecked)
        assertEquals("无法获取位置信息，请开启定位", ShadowToast.getTextOfLatestToast())
        assertFalse(screen.isFinishing)
    }

    @Test
    fun theDistanceRulePicksTheClosestSceneAndSkipsScenesWithoutCoordinates() {
        backend.server.scenes += JSONObject().put("id", "s3").put("name", "无坐标小区").put("address", "").put("longitude", "").put("latitude", "").put("type", "1")
        // 0.004° of latitude south of the village (about 445 m) is far nearer to it than to the park (about 9 km).
        locateAt(30.2701, 120.1551)
        assertEquals("青松小区", start<ChangeCommunityActivity>().nearest())
        // Between the two, but a little nearer the park.
        locateAt(30.2390, 120.1850)
        assertEquals("创新园区", start<ChangeCommunityActivity>().nearest())
    }
}
