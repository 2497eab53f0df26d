/*
 * Covers the visitor screens under Robolectric: normal, batch and meeting invites, the QR and
 * meeting cards with sharing, visitor records and reuse, the create-visitor dialog and the car
 * list. Each test fills forms through small helpers and checks validation toasts and clamped
 * inputs. It then inspects what the rule's backend stored under the scene id. Dates and times go
 * through pick, which edits the pickers inside the latest dialog. forcedStatus drives the empty
 * and failure paths, and setting it to null lets normal replies through.
 */
package com.lorvalio.scan.access.activity

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.TimePicker
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.lorvalio.core.dialog.ConfirmDialog
import com.lorvalio.core.util.CoroutineLauncher
import com.lorvalio.core.util.DateUtil
import com.lorvalio.refresh.PullRefreshLayout
import com.lorvalio.scan.access.BackendTestRule
import com.lorvalio.scan.access.R
import com.lorvalio.scan.access.bean.v3.ScenceDetail
import com.lorvalio.scan.access.bean.v3.VisitorBean
import com.lorvalio.scan.access.dialog.CreateVisitorDialog
import com.lorvalio.scan.access.fragment.BatchInviteFragment
import com.lorvalio.scan.access.fragment.NormalInviteFragment
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.Calendar
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class VisitorScreensTest {

    @get:Rule
    val backend = BackendTestRule()

    /**
     * Scene type picks the second invite tab: the type 1 scene gets the batch form at pager index
     * 1, the type 4 scene the meeting form.
     */
    private val park = ScenceDetail(id = "s1", name = "青松小区", address = "青松路1号", type = "1")
    private val office = ScenceDetail(id = "s2", name = "创新园区", address = "创新大道8号", type = "4")

    /**
     * Every extra is Serializable, so a single putExtra call takes strings, booleans and
     * ScenceDetail alike.
     */
    private inline fun <reified T : Activity> start(vararg extras: Pair<String, java.io.Serializable>): T =
        Robolectric.buildActivity(T::class.java, Intent().apply { extras.forEach { putExtra(it.first, it.second) } }).setup().get()

    private fun <T : Activity> T.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun <T : Activity> T.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * Reads 0 while no adapter is attached, so waits can poll before the first reply.
     */
    private fun RecyclerView.rows(): Int = adapter?.itemCount ?: 0
    /**
     * Advances the main looper by 300 ms by default, so posted and delayed UI work runs.
     */
    private fun idle(ms: Long = 300) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    /** Sets the date picker stand-in shown last to the time and presses its submit button. */
    private fun pick(cal: Calendar) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Depth-first search of the view tree for the first view of class c, so the pickers are
        // found by type alone.
        fun <V> find(v: View, c: Class<V>): V? = if (c.isInstance(v)) c.cast(v) else (v as? ViewGroup)?.let { g ->
            (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), c) } }
        val root = dialog.window!!.decorView
        find(root, DatePicker::class.java)!!.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH))
        find(root, TimePicker::class.java)!!.apply { hour = cal.get(Calendar.HOUR_OF_DAY); minute = cal.get(Calendar.MINUTE) }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling lets the picked time reach the form before the next click.
        idle()
    }

    /** The share button offers a picture of the card once storage may be written. */
    private fun assertShares(screen: Activity) {
        // Sharing needs mounted storage and write permission; with both in place the button must
        // start a chooser.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        shadowOf(screen.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        screen.click(R.id.right_text_btn)
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(screen).nextStartedActivity.action)
    }

    /**
     * Minutes, seconds and milliseconds are zeroed, so the same hour always gives the same millis
     * and DateUtil.format output can be compared with what was sent.
     */
    private fun tomorrowAt(hour: Int) = Calendar.getInstance().apply {
        add(Calendar.DAY_OF_MONTH, 1); set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }

    @Test
    fun noticesLoadTheFirstPage() {
        val notices = start<NoticeListActivity>("scenceDetail" to park)
        idle()
        val list = notices.findViewById<RecyclerView>(R.id.notice_list)
        // Ten rows is one full first page.
        backend.waitFor { list.rows() == 10 }
        assertEquals(View.GONE, notices.findViewById<View>(R.id.emptyView).visibility)
    }

    @Test
    fun normalInviteCreatesAVisitorAndShowsItsQrCode() {
        val invite = start<VisitorInviteActivity>("scenceDetail" to park)
        idle()
        // The address text fills only once the houses have loaded.
        backend.waitFor { invite.findViewById<TextView>(R.id.address).text.isNotEmpty() }
        invite.type(R.id.name, "李四"); invite.type(R.id.phone_num, "13900139000"); invite.type(R.id.car_num, "浙a1")
        invite.click(R.id.create_qr_code)
        // A too-short plate is refused with a toast before any request.
        assertEquals("车牌号不合法", ShadowToast.getTextOfLatestToast())
        invite.type(R.id.car_num, "浙A88888")
        invite.click(R.id.create_qr_code)
        backend.waitFor { shadowOf(invite).peekNextStartedActivity() != null }
        val sent = backend.server.visitors.getValue("s1")[0]
        assertEquals("李四" to "浙A88888", sent.getString("name") to sent.getString("plateNum"))
        // Both linked houses are sent, with ids and names joined by commas in the same order.
        assertEquals("h1,h2", sent.getString("houseId"))
        assertEquals("1栋1单元101,2栋1单元202", sent.getString("houseLocationName"))
        // Shown again, the form reloads its houses and rebuilds the extra rows once.
        backend.server.houseLinks.getValue("s1") += JSONObject(backend.server.houseLinks.getValue("s1")[1].toString()).put("houseId", "h9")
        invite.supportFragmentManager.fragments.filterIsInstance<NormalInviteFragment>()[0].onHiddenChanged(false)
        backend.waitFor { invite.findViewById<ViewGroup>(R.id.address_ll_add).childCount == 2 }
        // peekNextStartedActivity above only looked at the intent; this call takes the QR screen's
        // intent.
        val next = shadowOf(invite).nextStartedActivity
        assertEquals(VisitorQrCodeActivity::class.java.name, next.component!!.className)
        val qr = Robolectric.buildActivity(VisitorQrCodeActivity::class.java, next).setup().get()
        idle()
        assertTrue(qr.findViewById<TextView>(R.id.visitor_address_tv).text.startsWith("青松路1号——青松小区"))
        backend.waitFor { qr.findViewById<ImageView>(R.id.user_qr_code_image).drawable != null }
        assertShares(qr)
    }

    @Test
    fun batchInviteSendsItsTimesAndCountAndClampsTheCount() {
        val invite = start<VisitorInviteActivity>("scenceDetail" to park)
        idle()
        invite.findViewById<ViewPager>(R.id.vpr).currentItem = 1
        idle()
        backend.waitFor { invite.findViewById<TextView>(R.id.batch_address).text.isNotEmpty() }
        invite.type(R.id.people_counts, "12")
        // Typing 12 is clamped to the maximum of 10 as soon as the text changes.
        assertEquals("10", invite.findViewById<EditText>(R.id.people_counts).text.toString())
        invite.click(R.id.create_qr_code)
        backend.waitFor { backend.server.visitors["s1"]?.size == 1 }
        val sent = backend.server.visitors.getValue("s1")[0]
        assertEquals("批量邀请" to 10, sent.getString("name") to sent.getInt("effectNum"))
        // The dates are compared as strings, which orders them only when the format is
        // fixed-width; the expiry must come after the visit time.
        assertTrue(sent.getString("invalidDate") > sent.getString("visitTime"))
        // Shown again, the form reloads its houses and rebuilds the extra rows once.
        backend.server.houseLinks.getValue("s1") += JSONObject(backend.server.houseLinks.getValue("s1")[1].toString()).put("houseId", "h9")
        invite.supportFragmentManager.fragments.filterIsInstance<BatchInviteFragment>()[0].onHiddenChanged(false)
        backend.waitFor { invite.findViewById<ViewGroup>(R.id.batch_address_ll_add).childCount == 2 }
        invite.type(R.id.people_counts, "0")
        // A count of 0 is raised to the minimum of 1.
        assertEquals("1", invite.findViewById<EditText>(R.id.people_counts).text.toString())
        invite.click(R.id.create_qr_code)
        backend.waitFor { backend.server.visitors["s1"]?.size == 2 }
        // Index 0 now holds the second request, as its count of 1 shows.
        assertEquals(1, backend.server.visitors.getValue("s1")[0].getInt("effectNum"))
    }

    @Test
    fun meetingInviteCreatesAMeetingWithThePickedTimesAndShowsItsQrCode() {
        val invite = start<VisitorInviteActivity>("scenceDetail" to office)
        idle()
        invite.findViewById<ViewPager>(R.id.vpr).currentItem = 1
        idle()
        invite.type(R.id.meeting_title, "周会"); invite.type(R.id.meeting_et_address, "三楼会议室")
        invite.type(R.id.meeting_people_counts, "1200")
        // Meeting attendance is clamped to 1000.
        assertEquals("1000", invite.findViewById<EditText>(R.id.meeting_people_counts).text.toString())
        invite.click(R.id.meeting_start_ll_time)
        pick(Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -1) })
        // A start time one day in the past is refused with a toast.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("开始时间不能小于当前时间"))
        invite.click(R.id.meeting_start_ll_time); pick(tomorrowAt(12))
        invite.click(R.id.meeting_end_ll_time); pick(tomorrowAt(10))
        invite.click(R.id.create_qr_code)
        // A start of 12:00 and an end of 10:00 tomorrow both pass the pickers, but submit refuses
        // them because the end is earlier.
        assertEquals("结束时间不能早于开始时间", ShadowToast.getTextOfLatestToast())
        // Moving the start to 9:00 makes the range 9:00–10:00 valid.
        invite.click(R.id.meeting_start_ll_time); pick(tomorrowAt(9))
        invite.click(R.id.create_qr_code)
        backend.waitFor { shadowOf(invite).peekNextStartedActivity() != null }
        val meeting = backend.server.conferences.getValue("s2")[0]
        // The sent start and validity end must equal the picked hours as formatted by DateUtil.
        assertEquals(DateUtil.format(tomorrowAt(9).timeInMillis), meeting.getString("startDate"))
        assertEquals(DateUtil.format(tomorrowAt(10).timeInMillis), meeting.getString("validDate"))
        assertEquals("周会" to "1000", meeting.getString("title") to meeting.getString("peopleNum"))
        val next = shadowOf(invite).nextStartedActivity
        assertEquals(ConferenceInviteActivity::class.java.name, next.component!!.className)
        val card = Robolectric.buildActivity(ConferenceInviteActivity::class.java, next).setup().get()
        idle()
        assertEquals("周会", card.findViewById<TextView>(R.id.conference_invite_title).text)
        backend.waitFor { card.findViewById<ImageView>(R.id.conference_invite_code).drawable != null }
        assertShares(card)
    }

    @Test
    fun meetingAddressCheckboxTurnsSubmitOffAndOnAgain() {
        // Type 2 also shows the meeting form, here with an address spinner that gets its adapter
        // once loaded.
        val invite = start<VisitorInviteActivity>("scenceDetail" to office.copy(type = "2"))
        idle()
        invite.findViewById<ViewPager>(R.id.vpr).currentItem = 1
        idle()
        invite.type(R.id.meeting_title, "周会")
        backend.waitFor { invite.findViewById<Spinner>(R.id.meeting_address_spinner).adapter != null }
        val box = invite.findViewById<CheckBox>(R.id.meeting_address_cb)
        val submit = invite.findViewById<View>(R.id.create_qr_code)
        box.performClick()
        // Ticking the address box disables submit, and unticking it enables submit again.
        assertFalse(submit.isEnabled)
        box.performClick()
        assertTrue(submit.isEnabled)
    }

    @Test
    fun recordsReopenAQrCodeOrHandAVisitorBackForReuse() {
        // Seeds one stored visitor for scene s1 before the records screen loads.
        backend.server.visitors["s1"] = mutableListOf(JSONObject().put("id", "v1").put("name", "王五").put("phone", "13700137000")
            .put("houseLocationName", "1栋1单元101").put("visitQrCode", "VISIT-v1").put("invalidDate", "2099-01-01 00:00:00"))
        val records = start<VisitorManageActivity>("scenceDetail" to park, "conferenceB" to false)
        idle()
        val list = records.findViewById<RecyclerView>(R.id.create_history_rv)
        backend.waitFor { list.rows() == 1 }
        // measure(0, 0) passes UNSPECIFIED specs; the layout then creates the row views that
        // getChildAt reads.
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        list.getChildAt(0).findViewById<View>(R.id.visitor_qr_btn).performClick()
        assertEquals(VisitorQrCodeActivity::class.java.name, shadowOf(records).nextStartedActivity.component!!.className)
        list.getChildAt(0).findViewById<View>(R.id.visitor_again_btn).performClick()
        // Reuse finishes the records screen with result code 103 and the visitor as visitorBean.
        assertEquals(103, shadowOf(records).resultCode)
        assertEquals("王五", (shadowOf(records).resultIntent.getSerializableExtra("visitorBean") as VisitorBean).name)
    }

    @Test
    fun recordsWithoutDataShowTheEmptyView() {
        // With this forced status the records load yields nothing, so the empty view must show.
        backend.server.forcedStatus = 200
        val records = start<VisitorManageActivity>("scenceDetail" to park, "conferenceB" to false)
        idle()
        backend.waitFor { records.findViewById<View>(R.id.noVisitorView).visibility == View.VISIBLE }
    }

    @Test
    fun aVisitorPickedFromTheRecordsRefillsTheInviteForms() {
        val invite = start<VisitorInviteActivity>("scenceDetail" to park)
        idle()
        // One extra address row marks the houses as loaded.
        backend.waitFor { invite.findViewById<ViewGroup>(R.id.address_ll_add).childCount == 1 }
        invite.click(R.id.right_text_btn)
        val records = shadowOf(invite).nextStartedActivityForResult
        assertEquals(VisitorManageActivity::class.java.name, records.intent.component!!.className)
        assertEquals(park, records.intent.getSerializableExtra("scenceDetail"))
        shadowOf(invite).receiveResult(records.intent, 103, Intent().putExtra("visitorBean",
            VisitorBean(name = "王五", phone = "13700137000", plateNum = "浙A11111", houseLocationName = "2栋1单元202", effectNum = 1)))
        idle()
        // A reused visitor with a count of 1 refills the normal form's name and plate and leaves
        // the address checkbox unchecked.
        assertEquals("王五" to "浙A11111", invite.findViewById<EditText>(R.id.name).text.toString() to invite.findViewById<EditText>(R.id.car_num).text.toString())
        assertEquals(false, invite.findViewById<android.widget.CheckBox>(R.id.address_cb).isChecked)
        shadowOf(invite).receiveResult(records.intent, 103, Intent().putExtra("visitorBean",
            VisitorBean(name = "批量邀请", houseLocationName = "1栋1单元101", effectNum = 5, note = "团建")))
        idle()
        // A reused batch visitor with a count of 5 moves the pager to the batch tab and fills its
        // count and note.
        assertEquals(1, invite.findViewById<ViewPager>(R.id.vpr).currentItem)
        assertEquals("5" to "团建", invite.findViewById<EditText>(R.id.people_counts).text.toString() to invite.findViewById<EditText>(R.id.note).text.toString())
    }

    @Test
    fun createVisitorDialogReturnsTheCreatedVisitor() {
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        var created: VisitorBean? = null
        // showVisitorDialog suspends until the dialog returns a visitor, so it runs in a coroutine
        // tied to the host and its return value lands in created.
        CoroutineLauncher.launch(host) { created = CreateVisitorDialog.showVisitorDialog(host.supportFragmentManager, "s1", "createVisitorDialog") }
        idle()
        val view = (host.supportFragmentManager.findFragmentByTag("createVisitorDialog") as CreateVisitorDialog).requireView()
        view.findViewById<EditText>(R.id.name).setText("赵六"); view.findViewById<EditText>(R.id.phone).setText("123")
        // An overlong count is typed first, then replaced by 3, which is the value sent.
        view.findViewById<EditText>(R.id.num_people).setText("99999999999"); view.findViewById<EditText>(R.id.num_people).setText("3")
        view.findViewById<View>(R.id.confirm_btn).performClick()
        assertEquals("⚠ 手机号不合法", ShadowToast.getTextOfLatestToast())
        view.findViewById<EditText>(R.id.phone).setText("13600136000")
        Thread.sleep(550) // past the button's throttle
        view.findViewById<View>(R.id.confirm_btn).performClick()
        backend.waitFor { created != null }
        // optInt reads a missing numPeople as 0, so the 3 confirms that the count was sent.
        assertEquals("赵六" to 3, backend.server.visitors.getValue("s1")[0].let { it.getString("name") to it.optInt("numPeople") })
        assertNotNull(created!!.visitQrCode)
    }

    @Test
    fun othersSeeCarsReadOnlyAndAFailedRefreshLetsTheNextPullLoad() {
        val director = start<VisitorCarActivity>("scenceDetail" to park.copy(type = "4"), "isDirector" to true)
        // The director's view of the type 4 scene lists both cars, and it loads before any failure
        // is forced.
        backend.waitFor { director.findViewById<RecyclerView>(R.id.create_history_rv).rows() == 2 }
        backend.server.forcedStatus = 500
        val cars = start<VisitorCarActivity>("scenceDetail" to park)
        val pull = cars.findViewById<PullRefreshLayout>(R.id.car_pull_refresh)
        // With status 500 forced, the initial load shows one failure toast and the next pull a
        // second one.
        backend.waitFor { ShadowToast.shownToastCount() == 1 }
        pull.autoRefresh()
        backend.waitFor { ShadowToast.shownToastCount() == 2 }
        // Clearing the forced status must let the following pull load normally, so a failed
        // refresh does not block later pulls.
        backend.server.forcedStatus = null
        pull.autoRefresh()
        val list = cars.findViewById<RecyclerView>(R.id.create_history_rv)
        backend.waitFor { list.rows() == 2 }
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        // For a viewer who is not the director, the delete button is hidden.
        assertEquals(View.GONE, list.getChildAt(0).findViewById<View>(R.id.car_delete).visibility)
    }

    @Test
    fun carsAreDeletedAndAdded() {
        val cars = start<VisitorCarActivity>("scenceDetail" to park.copy(type = "4"), "isDirector" to true)
        val list = cars.findViewById<RecyclerView>(R.id.create_history_rv)
        backend.waitFor { list.rows() == 2 }
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        list.getChildAt(0).findViewById<View>(R.id.car_delete).performClick()
        backend.waitFor { cars.supportFragmentManager.findFragmentByTag("deleteDialog") != null }
        (cars.supportFragmentManager.findFragmentByTag("deleteDialog") as ConfirmDialog).requireView()
            .findViewById<View>(com.lorvalio.core.R.id.confirm_btn).performClick()
        backend.waitFor { backend.server.cars.getValue("s1").size == 1 }
        // Confirming the delete of the first car leaves only c2.
        assertEquals("c2", backend.server.cars.getValue("s1")[0].getString("id"))

        cars.click(R.id.add_btn)
        val next = shadowOf(cars).nextStartedActivityForResult
        assertEquals(AddCarActivity::class.java.name, next.intent.component!!.className)
        val add = Robolectric.buildActivity(AddCarActivity::class.java, next.intent).setup().get()
        add.type(R.id.add_car_no, "浙c1"); add.type(R.id.add_car_owner, "13800138000")
        add.click(R.id.add_car_confirm)
        // A too-short plate is refused with a toast.
        assertEquals("⚠ 车牌号不合法", ShadowToast.getTextOfLatestToast())
        add.type(R.id.add_car_no, "浙c66666")
        Thread.sleep(550) // past the button's throttle
        add.click(R.id.add_car_confirm)
        backend.waitFor { add.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(add).resultCode)
        // The lower-case plate letter is stored in upper case, after c2.
        assertEquals("浙C66666", backend.server.cars.getValue("s1")[1].getString("carNo"))
        shadowOf(cars).receiveResult(next.intent, Activity.RESULT_OK, null)
        // Returning RESULT_OK reloads the list, which goes back to two rows.
        backend.waitFor { list.rows() == 2 }
    }
}
