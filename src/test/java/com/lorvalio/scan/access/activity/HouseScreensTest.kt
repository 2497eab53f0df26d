/*
 * Exercises the house, member, identity, code-scanning and scene-choice screens under Robolectric.
 * Each test starts activities with hand-built intents and checks both the views and the records
 * kept by the rule's backend server. A screen that starts another is followed by reading the next
 * started intent from its shadow and launching that intent as a new activity, with results fed
 * back through receiveResult. Most waits go through settle, which also advances the main looper so
 * posted work runs. Rows are reached through row, which lays the list out first, and member
 * dialogs through form.
 */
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
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.qrcode.zbar.ZBarView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.lorvalio.core.dialog.ConfirmDialog
import com.lorvalio.scan.access.BackendTestRule
import com.lorvalio.scan.access.R
import com.lorvalio.scan.access.locateAt
import com.lorvalio.scan.access.bean.v3.ScenceDetail
import com.lorvalio.scan.access.dialog.BindMemberDialog
import com.lorvalio.scan.access.dialog.ModifyMemberDialog
import com.lorvalio.scan.access.dialog.UserInfoInputDialog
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

    /**
     * Its latitude 30.2741 and longitude 120.1551 are the point the distance test measures from:
     * 30.2701 lies 0.004° of latitude south of it.
     */
    private val village = ScenceDetail(address = "青松路1号", longitude = "120.1551", latitude = "30.2741", id = "s1", name = "青松小区", type = "1")

    /**
     * setup drives create, start and resume, so views exist and the first requests have been sent
     * when this returns; a null intent starts the screen with no extras.
     */
    private inline fun <reified T : Activity> start(intent: Intent? = null): T =
        Robolectric.buildActivity(T::class.java, intent).setup().get()

    /** Waits for the condition, letting delayed posts (auto refresh, form opening) come due. */
    private fun settle(condition: () -> Boolean) = backend.waitFor {
        // Advancing the main looper 50 ms on each poll lets runnables posted with a delay come due
        // while the condition is retried; without it a delayed post would never run and the wait
        // would not end.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
        condition()
    }

    private fun RecyclerView.row(position: Int): View {
        // RecyclerView creates view holders only during layout, so the list is measured and laid
        // out at a fixed 1080×1920 before a holder is requested; the !! fails the test if no row
        // is bound at that position.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    private inline fun <reified T : DialogFragment> form(activity: FragmentActivity): T {
        // The member dialog counts as ready only once its view exists, because requireView throws
        // before that; the cast fails if the memberForm tag holds another dialog type.
        settle { activity.supportFragmentManager.findFragmentByTag("memberForm")?.view != null }
        return activity.supportFragmentManager.findFragmentByTag("memberForm") as T
    }

    /**
     * A house with no stored members yields an empty list instead of null, so size checks can be
     * polled before anything is added.
     */
    private fun members(houseId: String) = backend.server.members[houseId].orEmpty()

    @Test
    fun housesAreListedAndOpenTheirMembers() {
        val houses = start<HouseManageActivity>(Intent().putExtra("scenceDetail", village))
        val list = houses.findViewById<RecyclerView>(R.id.mine_house_list)
        // A count of 2 means the list reply has been bound, since the backend holds two houses for
        // this user.
        settle { list.adapter?.itemCount == 2 }
        assertEquals("我的房屋", houses.findViewById<TextView>(R.id.toolBarTitle).text)
        list.row(0).performClick()
        // Tapping the first row must start the member screen for house h1, with the id in the
        // extra spelled housId, which is the extra MemberManageActivity is started with below.
        val next = shadowOf(houses).nextStartedActivity
        assertEquals(MemberManageActivity::class.java.name, next.component!!.className)
        assertEquals("h1", next.getStringExtra("housId"))
        // The screen it opens lists that house's members.
        val screen = start<MemberManageActivity>(next)
        settle { screen.findViewById<RecyclerView>(R.id.member_list).adapter?.itemCount == 1 }
        assertEquals("1栋1单元101", screen.findViewById<TextView>(R.id.member_house_name).text)
    }

    @Test
    fun membersAreAddedEditedAndDeletedWithConfirmation() {
        val screen = start<MemberManageActivity>(Intent().putExtra("scenceDetail", village).putExtra("housId", "h1")
            .putExtra("houseName", "1栋1单元101").putExtra("type", "1"))
        val list = screen.findViewById<RecyclerView>(R.id.member_list)
        // House h1 starts with a single member, m1, so a count of 1 marks the end of the first
        // load.
        settle { list.adapter?.itemCount == 1 }

        // Add: the bind form opens on the given house; phone, name and expiry are required.
        screen.findViewById<View>(R.id.add_member_btn).performClick()
        // The same request intent is launched here and later handed to receiveResult, so the
        // member screen can match the result to its request.
        val addRequest = shadowOf(screen).nextStartedActivityForResult
        val add = start<AddNewMembersActivity>(addRequest.intent)
        val bind = form<BindMemberDialog>(add)
        bind.requireView().findViewById<EditText>(R.id.phone_input).setText("13900139000")
        bind.requireView().findViewById<EditText>(R.id.name_input).setText("李四")
        bind.requireView().findViewById<Spinner>(R.id.role_spinner).setSelection(2)
        bind.requireView().findViewById<View>(R.id.confirm_btn).performClick()
        // Phone and name alone are not enough: without an expiry date the confirm stops at a
        // validation toast.
        assertEquals("请设置过期时间", ShadowToast.getTextOfLatestToast())
        bind.requireView().findViewById<View>(R.id.over_time_input).performClick()
        settle { bind.childFragmentManager.findFragmentByTag("datePickerDialog") != null }
        // The expiry field opens a DialogFragment tagged datePickerDialog in the bind dialog's
        // child fragment manager; its dialog is a platform DatePickerDialog.
        val picker = (bind.childFragmentManager.findFragmentByTag("datePickerDialog") as DialogFragment).dialog as DatePickerDialog
        // Ten days ahead keeps the expiry in the future; Calendar.MONTH is zero-based, which is
        // also what updateDate expects.
        val day = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 10) }
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH))
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle { bind.requireView().findViewById<TextView>(R.id.over_time_input).text.isNotEmpty() }
        bind.requireView().findViewById<View>(R.id.confirm_btn).performClick()
        // The add screen finishes itself with RESULT_OK once the bind is accepted.
        settle { add.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(add).resultCode)
        // single fails if the phone was stored twice or not at all; role spinner position 2 is
        // stored as member type "5".
        val added = members("h1").single { it.getString("phone") == "13900139000" }
        assertEquals("李四" to "5", added.getString("name") to added.getString("type"))
        // Delivering the result makes the member screen reload, so its list grows to two rows.
        shadowOf(screen).receiveResult(addRequest.intent, Activity.RESULT_OK, null)
        settle { list.adapter?.itemCount == 2 }

        // Edit: the permission form starts from the member's flags.
        list.row(0).findViewById<View>(R.id.member_edit).performClick()
        val edit = start<AddNewMembersActivity>(shadowOf(screen).nextStartedActivityForResult.intent)
        val modify = form<ModifyMemberDialog>(edit)
        val remote = modify.requireView().findViewById<SwitchCompat>(R.id.is_remote_open)
        // The permission form is preset from m1's stored flags, so its remote-open switch starts
        // on.
        assertTrue(remote.isChecked)
        remote.performClick()
        modify.requireView().findViewById<View>(R.id.confirm_btn).performClick()
        settle { edit.isFinishing }
        // Switching remote open off is saved as "0", while the invite flag that was not touched
        // stays "1".
        assertEquals("0", members("h1").first { it.getString("id") == "m1" }.getString("enableRemoteOpen"))
        assertEquals("1", members("h1").first { it.getString("id") == "m1" }.getString("enableInviteVisitor"))

        // Delete asks first: cancel keeps the member, confirm removes it.
        fun answerDelete(button: Int) {
            // Taps delete on the second row, waits for the ConfirmDialog tagged deleteDialog to
            // have a view, presses the given button, then drains the main looper so any delete
            // request goes out before counts are checked.
            list.row(1).findViewById<View>(R.id.member_delete).performClick()
            settle { screen.supportFragmentManager.findFragmentByTag("deleteDialog")?.view != null }
            (screen.supportFragmentManager.findFragmentByTag("deleteDialog") as ConfirmDialog).requireView().findViewById<View>(button).performClick()
            ShadowLooper.idleMainLooper()
        }
        answerDelete(com.lorvalio.core.R.id.cancel_btn)
        // Cancel must leave both members in place.
        assertEquals(2, members("h1").size)
        answerDelete(com.lorvalio.core.R.id.confirm_btn)
        // After confirm, both the backend and the adapter drop to one member.
        settle { members("h1").size == 1 && list.adapter?.itemCount == 1 }
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun realNameAndIdCardAreSavedFromTheirDialog() {
        val dialog = UserInfoInputDialog()
        var saved = false
        // successListener is the only signal that the save finished, so it sets a flag that settle
        // polls.
        dialog.successListener = { saved = true }
        dialog.show(start<HelpActivity>().supportFragmentManager, "userInfoInputDialog")
        settle { dialog.view != null }
        dialog.requireView().findViewById<EditText>(R.id.real_name_input).setText("王五")
        dialog.requireView().findViewById<EditText>(R.id.id_no_input).setText("110105194912310021")
        dialog.requireView().findViewById<View>(R.id.confirm_btn).performClick()
        // The two ID numbers differ only in their last character; the first is refused with a
        // toast, and the second is accepted.
        assertEquals("身份证号码不合法", ShadowToast.getTextOfLatestToast())
        dialog.requireView().findViewById<EditText>(R.id.id_no_input).setText("11010519491231002X")
        dialog.requireView().findViewById<View>(R.id.confirm_btn).performClick()
        settle { saved }
        // getValue throws if no user is stored under the session's phone number, so this lookup
        // also asserts that the user exists on the backend.
        val user = backend.server.users.getValue("13800138000")
        assertEquals("王五" to "11010519491231002X", user.username to user.cardNo)
    }

    /** A camera preview frame (NV21: luminance plane, then chroma) showing [text] as a QR code. */
    private fun frame(text: String?, size: Int = 240): ByteArray {
        // NV21 holds size×size luminance bytes followed by half as many chroma bytes: for 240 that
        // is 57,600 + 28,800 = 86,400. Luminance 255 gives a white frame and chroma 128 gives no
        // colour, so only the drawn code can decode.
        val data = ByteArray(size * size * 3 / 2) { if (it < size * size) 255.toByte() else 128.toByte() }
        if (text != null) {
            val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
            // Each dark module of the encoded matrix becomes luminance 0 at offset y × size + x;
            // the chroma plane is left as it is.
            for (y in 0 until size) for (x in 0 until size) if (matrix[x, y]) data[y * size + x] = 0
        }
        return data
    }

    @Test
    fun scanningAWebCodeConfirmsTheLogin() {
        val office = ScenceDetail(address = "创新大道8号", id = "s2", name = "创新园区", type = "3")
        val screen = start<MemberManageActivity>(Intent().putExtra("scenceDetail", office).putExtra("housId", "h3")
            .putExtra("houseName", "A座501").putExtra("type", "4"))
        // With this scene and type extra the member screen shows its scan row.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.member_manage_ll_scan).visibility)
        screen.findViewById<View>(R.id.member_manage_tv_scan).performClick()
        // Without camera permission the first tap only starts the system permission request; the
        // grant lets the second tap open the scanner.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(screen).nextStartedActivity.action)
        shadowOf(screen.application).grantPermissions(Manifest.permission.CAMERA)
        screen.findViewById<View>(R.id.member_manage_tv_scan).performClick()

        val scanner = start<CodeScanActivity>(shadowOf(screen).nextStartedActivity)
        val camera = scanner.findViewById<ZBarView>(R.id.zbarview)
        assertTrue(camera.isSpotting)
        // A blank frame decodes to null, while a frame carrying the code returns its text and
        // finishes the scanner.
        assertNull(camera.onPreviewFrame(frame(null), 240, 240))
        assertEquals("web-login-42", camera.onPreviewFrame(frame("web-login-42"), 240, 240))
        assertTrue(scanner.isFinishing)

        val confirm = start<ConfirmLoginActivity>(shadowOf(scanner).nextStartedActivity)
        confirm.findViewById<View>(R.id.login_confirm).performClick()
        settle { confirm.isFinishing }
        // Confirming must record exactly one login, pairing scene s2 with the scanned text.
        assertEquals(listOf("s2" to "web-login-42"), backend.server.confirmedLogins)
    }

    private fun ChangeCommunityActivity.nearest(): CharSequence {
        val list = findViewById<RecyclerView>(R.id.remote_community_list)
        // Ready only when every scene the backend holds is listed and the title no longer shows
        // houses_locating.
        settle { list.adapter?.itemCount == backend.server.scenes.size && findViewById<TextView>(R.id.card_title).text != getString(R.string.houses_locating) }
        return findViewById<TextView>(R.id.card_title).text
    }

    /**
     * Kotlin's nullable String plus turns a missing user's null phone into the text "null", giving
     * "nullauto_location"; with a user, the key is the phone followed by auto_location.
     */
    private val autoKey get() = UserSession.getUser()?.phone + "auto_location"

    @Test
    fun theNearestSceneIsChosenAutomaticallyAndAnyCanBePicked() {
        locateAt(30.2090, 120.2080)
        val auto = start<ChangeCommunityActivity>()
        assertEquals("创新园区", auto.nearest())
        auto.findViewById<CheckBox>(R.id.autom_cb).performClick()
        // Ticking the auto box returns result code 2 with the scene the screen chose by itself,
        // and stores true under the auto key.
        assertEquals(2, shadowOf(auto).resultCode)
        assertEquals("s2", (shadowOf(auto).resultIntent.getSerializableExtra("scenceBack") as ScenceDetail).id)
        assertTrue(ShareUtils.getBoolean(auto, autoKey))

        val manual = start<ChangeCommunityActivity>()
        val list = manual.findViewById<RecyclerView>(R.id.remote_community_list)
        settle { list.adapter?.itemCount == 2 }
        // A tapped row is returned as the result, saved as JSON under the phone plus community
        // key, turns the auto flag off and closes the screen.
        list.row(0).performClick()
        assertEquals("s1", (shadowOf(manual).resultIntent.getSerializableExtra("scenceBack") as ScenceDetail).id)
        assertEquals("s1", JSONObject(ShareUtils.getString(manual, UserSession.getUser()?.phone + "community")).getString("id"))
        assertFalse(ShareUtils.getBoolean(manual, autoKey))
        assertTrue(manual.isFinishing)
    }

    @Test
    fun autoLocationNeedsAFix() {
        // No locateAt call comes before this start, so the screen has no location; ticking auto
        // must uncheck the box, show a toast and keep the screen open.
        val screen = start<ChangeCommunityActivity>()
        settle { screen.findViewById<RecyclerView>(R.id.remote_community_list).adapter?.itemCount == 2 }
        screen.findViewById<CheckBox>(R.id.autom_cb).performClick()
        assertFalse(screen.findViewById<CheckBox>(R.id.autom_cb).isChecked)
        assertEquals("无法获取位置信息，请开启定位", ShadowToast.getTextOfLatestToast())
        assertFalse(screen.isFinishing)
    }

    @Test
    fun theDistanceRulePicksTheClosestSceneAndSkipsScenesWithoutCoordinates() {
        // The third scene has empty coordinates; nearest waits until all three scenes are listed,
        // yet this one must never be picked.
        backend.server.scenes += JSONObject().put("id", "s3").put("name", "无坐标小区").put("address", "").put("longitude", "").put("latitude", "").put("type", "1")
        // 0.004° of latitude south of the village (about 445 m) is far nearer to it than to the park (about 9 km).
        locateAt(30.2701, 120.1551)
        assertEquals("青松小区", start<ChangeCommunityActivity>().nearest())
        // Between the two, but a little nearer the park.
        locateAt(30.2390, 120.1850)
        assertEquals("创新园区", start<ChangeCommunityActivity>().nearest())
    }
}
