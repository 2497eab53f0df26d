/*
 * Hosts a swipe-back screen where a user creates visitor invitations for one scene and turns the
 * result into a QR code or conference invite. initView builds two tabs from the scene's type:
 * normal plus batch when the type is "1", otherwise normal plus meeting with conferenceMode on.
 * The single create_qr_code button sends to submitNormal, submitBatch or submitConference by the
 * current tab. Each submit method checks and rewrites one of the shared post beans, disables the
 * button, posts JSON through MemberApi in a coroutine, and opens the result screen. A visitor
 * record chosen in VisitorManageActivity comes back through onActivityResult to refill a form.
 */
package com.lorvalio.scan.access.activity

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.lorvalio.core.activity.BaseSwipeBackActivity
import com.lorvalio.core.error.ErrorHandler
import com.lorvalio.core.toast.ToastUtils
import com.lorvalio.core.util.CoroutineLauncher
import com.lorvalio.core.util.DateUtil
import com.lorvalio.core.util.IntentUtils2
import com.lorvalio.core.util.JsonUtils2
import com.lorvalio.core.util.PlateNumberValidator
import com.lorvalio.core.util.RequestBodies
import com.lorvalio.core.util.StatusBarUtils
import com.lorvalio.core.weight.MarqueeTextView
import com.lorvalio.scan.access.R
import com.lorvalio.scan.access.api.MemberApi
import com.lorvalio.scan.access.adapter.PageAdapter
import com.lorvalio.scan.access.bean.post.CreateConference
import com.lorvalio.scan.access.bean.post.CreateVisitorPostBean
import com.lorvalio.scan.access.bean.v3.ConferenceBean
import com.lorvalio.scan.access.bean.v3.ScenceDetail
import com.lorvalio.scan.access.bean.v3.VisitorBean
import com.lorvalio.scan.access.fragment.BatchInviteFragment
import com.lorvalio.scan.access.fragment.MeetingInviteFragment
import com.lorvalio.scan.access.fragment.NormalInviteFragment
import com.lorvalio.scan.access.utils.DateUtils
import okhttp3.RequestBody
import retrofit2.HttpException

class VisitorInviteActivity : BaseSwipeBackActivity() {


    /**
     * Read lazily from the launching intent on first access, so the intent must carry a
     * ScenceDetail under "scenceDetail" before initView runs.
     */
    val scenceDetail: ScenceDetail by lazy { intent.getSerializableExtra("scenceDetail") as ScenceDetail }

    /**
     * The three fragments are lazy and created once per activity, so the pager, the submit methods
     * and onActivityResult all work on the same instances.
     */
    private val normalInviteFragment: NormalInviteFragment by lazy { NormalInviteFragment() }
    private val batchInviteFragment: BatchInviteFragment by lazy { BatchInviteFragment() }
    private val meetingInviteFragment: MeetingInviteFragment by lazy { MeetingInviteFragment() }


    var layoutParams: LinearLayout.LayoutParams? = null

    /**
     * Cached so showCustomDialog builds the AlertDialog only on its first call and reuses it
     * afterwards.
     */
    private var dialog: AlertDialog? = null

    override fun getLayoutId(): Int = R.layout.activity_visitor_invite

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)

        val appBar = findViewById<View>(R.id.appBarLayoutInvite)
        // Pads the app bar by the status bar height so its content starts below the status bar.
        appBar.setPadding(0, StatusBarUtils.getStatusBarHeight(this), 0, 0)

        var toolBarTitle = findViewById<MarqueeTextView>(R.id.toolBarTitle)
        toolBarTitle.text = "访客邀请"

        var rightTextBtn = findViewById<TextView>(R.id.right_text_btn)
        rightTextBtn.visibility = View.VISIBLE
        rightTextBtn = findViewById(R.id.right_text_btn)
        rightTextBtn.text = "访客记录"

        val toolbar = findViewById<Toolbar>(R.id.toolBar)
        initToolbar(toolbar)

        // Order matters: the pager index must match the submit dispatch and onPageSelected, so the
        // normal form is always index 0 and the second form is index 1.
        fragments.add(normalInviteFragment)

        if (scenceDetail.type == "1") {
            titles.add("普通邀请")
            titles.add("批量邀请")
            fragments.add(batchInviteFragment)
        } else {
            titles.add("普通访客")
            titles.add("会议访客")
            // conferenceMode is on for every scene type except "1", and it decides which handlers
            // run for tab 1.
            conferenceMode = true
            fragments.add(meetingInviteFragment)
        }

        var createQrCode = findViewById<TextView>(R.id.create_qr_code)
        // The button starts enabled with the active background, before any tab change can call
        // updateSubmitButton.
        createQrCode.isEnabled = true
        createQrCode = findViewById(R.id.create_qr_code)
        createQrCode.background = resources.getDrawable(R.drawable.create_qr_code_bg)


        // titles and fragments are filled above before the adapter gets them, so each tab label
        // lines up with its fragment by index.
        findViewById<ViewPager>(R.id.vpr).adapter =
            PageAdapter(supportFragmentManager, this, fragments, titles)
        findViewById<TabLayout>(R.id.tab).setupWithViewPager(findViewById<ViewPager>(R.id.vpr))

        findViewById<TextView>(R.id.right_text_btn).setOnClickListener {
            var isConferenceInvite = false
            // The record screen gets conferenceB true only when the meeting tab is open in
            // conferenceMode, so it can list conference records in place of visitor ones.
            if (conferenceMode && findViewById<ViewPager>(R.id.vpr).getCurrentItem() == 1) {
                isConferenceInvite = true
            }

            IntentUtils2.createIntent(
                this@VisitorInviteActivity,
                VisitorManageActivity::class.java,
                Pair("scenceDetail", scenceDetail),
                Pair("conferenceB", isConferenceInvite)
            ).also {
                // Started for a result with code 101 so that onActivityResult can take a chosen
                // record back and refill a form.
                startActivityForResult(it, requestCode)
                overridePendingTransition(
                    com.lorvalio.core.R.anim.translation_right_in,
                    com.lorvalio.core.R.anim.translation_right_out
                )
            }

        }

        findViewById<ViewPager>(R.id.vpr).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }


            override fun onPageSelected(position: Int) {
                // Tab 0 rechecks the normal form's house selection. On tab 1 the batch form is
                // rechecked here, while the meeting form runs its own refreshConfirmState.
                if (position == 0) {
                    updateSubmitButton(1)
                } else  {
                    if (conferenceMode) {
                        meetingInviteFragment.refreshConfirmState()
                    } else {
                        updateSubmitButton(2)
                    }

                }
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })

        findViewById<TextView>(R.id.create_qr_code).setOnClickListener {
            // Tab 0 is always the normal invite. Tab 1 is the form that initView attached: the
            // meeting form in conferenceMode (every scene type but "1"), else the batch form.
            if (findViewById<ViewPager>(R.id.vpr).getCurrentItem() == 0) {
                // 普通邀请
                submitNormal(scenceDetail.id)
            } else if (conferenceMode) {
                // 会议访客
                submitConference(scenceDetail.id)
            } else {
                // 批量邀请
                submitBatch(scenceDetail.id)
            }


        }
    }


    /**
     * 根据当前选中 Tab 和对应 Fragment 的勾选情况更新「生成二维码」按钮
     */
    fun updateSubmitButton(currentPage: Int, isConferenceProfile: Boolean = false) {
        // Page 1 and page 2 check whether their fragment has selected houses, and any other page
        // value uses the isConferenceProfile flag, so updateSubmitButton(3, true) enables the
        // button and updateSubmitButton(3) disables it.
        val hasSelection = when (currentPage) {
            1 -> normalInviteFragment.selectedHouseIds.size > 0
            2 -> batchInviteFragment.getSelectedHouseIds().size > 0
            else -> isConferenceProfile
        }
        val btn = findViewById<TextView>(R.id.create_qr_code)
        btn.isEnabled = hasSelection
        // Swaps the background along with isEnabled so the button looks disabled whenever it
        // cannot be pressed.
        btn.background = resources.getDrawable(
            if (hasSelection) R.drawable.create_qr_code_bg else R.drawable.disable_click
        )
    }

    /**
     * Matched in onActivityResult against the code used when opening VisitorManageActivity.
     */
    private val requestCode: Int = 101
    /**
     * These beans live as long as the activity and are edited in place. The submit methods
     * overwrite houseId, visitTime and invalidDate on them, so after a submit they hold the
     * rewritten values.
     */
    val visitorPost = CreateVisitorPostBean()
    val batchPost = CreateVisitorPostBean()

    val conferencePost = CreateConference()


    private val titles = ArrayList<String>()
    private val fragments = ArrayList<Fragment>()

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Acts only on results from the record screen opened with code 101 that return result code
        // 103.
        if (requestCode == this.requestCode && resultCode == 103) {
            val visitorBean = data?.getSerializableExtra("visitorBean") as VisitorBean
            // Records created by submitBatch carry the name "批量邀请", so that name sends the record
            // to tab 1 and the batch form, and every other record goes to tab 0.
            if (visitorBean.name == "批量邀请") {
                findViewById<ViewPager>(R.id.vpr).setCurrentItem(1, true)
                batchInviteFragment.fillForm(visitorBean)
            } else {
                findViewById<ViewPager>(R.id.vpr).setCurrentItem(0, true)
                normalInviteFragment.fillVisitorForm(visitorBean)
            }
        }
    }

    /**
     * Defaults to false and is set only in initView, when the scene type is not "1".
     */
    private var conferenceMode = false

    private fun submitConference(scenceId: String) {
        val conference = conferencePost
        // Checks run in order and stop at the first failure: title, start date, end date, then the
        // fragment's start and end times.
        if (conference.title.isEmpty()) {
            ToastUtils.showToast(this@VisitorInviteActivity, "请填写会议标题")
            return
        }
        if (conference.startDate.isEmpty()) {
            ToastUtils.showToast(this@VisitorInviteActivity, "请设置开始时间")
            return
        }
        if (conference.invalidDate.isEmpty()) {
            ToastUtils.showToast(this@VisitorInviteActivity, "请设置结束时间")
            return
        }
        if (meetingInviteFragment.startTime > meetingInviteFragment.endTime) {
            ToastUtils.showToast(this@VisitorInviteActivity, "结束时间不能早于开始时间")
            return
        }
        // The dates are also compared as milliseconds (flag false), so an end earlier than the
        // start is rejected even if the fragment's time fields agree.
        val endMillis = DateUtils.toMillis(conference.invalidDate, false)
        val startMillis = DateUtils.toMillis(conference.startDate, false)
        if (endMillis < startMillis) {
            ToastUtils.showToast(this@VisitorInviteActivity, "结束时间不能小于开始时间")
            return
        }

        // Disabled while the request runs so a second tap cannot send a duplicate conference.
        // Every outcome below turns it back on.
        findViewById<TextView>(R.id.create_qr_code).isEnabled = false
        CoroutineLauncher.launch(this@VisitorInviteActivity) {
            try {
                val requestJson = JsonUtils2.json().stringify(CreateConference.serializer(), conference)
                val body: RequestBody = RequestBodies.toRequestBody(requestJson)
                val response = MemberApi.createConference(scenceId, body)
                val bean: ConferenceBean? = response.data
                // A response with no data counts as failure, and its message is shown as the
                // error.
                if (bean != null) {
                    ToastUtils.showSuccess(this@VisitorInviteActivity, "创建成功")
                    findViewById<TextView>(R.id.create_qr_code).isEnabled = true
                    IntentUtils2.createIntent(
                        this@VisitorInviteActivity,
                        ConferenceInviteActivity::class.java,
                        Pair("conferenceBean", bean),
                        Pair("scenceDetail", scenceDetail)
                    ).also {
                        startActivity(it)
                        overridePendingTransition(
                            com.lorvalio.core.R.anim.translation_right_in,
                            com.lorvalio.core.R.anim.translation_right_out
                        )
                    }
                } else {
                    findViewById<TextView>(R.id.create_qr_code).isEnabled = true
                    ToastUtils.showError(this@VisitorInviteActivity, response.message)
                }
            } catch (throwable: Exception) {
                findViewById<TextView>(R.id.create_qr_code).isEnabled = true
                if (throwable is HttpException) {
                    // Both kinds of exception go to ErrorHandler.handle with this activity.
                    ErrorHandler.handle(this@VisitorInviteActivity, throwable)
                } else {
                    ErrorHandler.handle(this@VisitorInviteActivity, throwable)
                }
            }
        }
    }

    /** 展示自定义弹窗 */
    fun showCustomDialog() {
        val builder = AlertDialog.Builder(this)

        val customView = layoutInflater.inflate(
            R.layout.custom_view,
            null
        ) as LinearLayout
        builder.setView(
            customView
        )
        val tvOk = customView.findViewById<TextView>(R.id.custom_view_confirm)

        builder.setCancelable(true)
        // The dialog is created only once. Each later call inflates a new view, but the cached
        // dialog is the one shown.
        if (dialog == null) {
            dialog = builder.create()
        }
        tvOk.setOnClickListener { dialog!!.dismiss() }
        // Shown only when not already visible, so repeated calls never stack dialogs.
        if (!dialog!!.isShowing) {
            dialog?.show()
        }

    }


    private fun submitBatch(scenceId: String) {

        val batch = batchPost
        batch.houseId = ""

        // Joins the selected house ids with commas and no trailing comma, so ["a","b","c"] becomes
        // "a,b,c" and an empty selection leaves "".
        for (i in 0 until batchInviteFragment.getSelectedHouseIds().size) {
            if (i == batchInviteFragment.getSelectedHouseIds().size - 1) {
                batch.houseId = batch.houseId + batchInviteFragment.getSelectedHouseIds()[i]
            } else {
                batch.houseId = batch.houseId + batchInviteFragment.getSelectedHouseIds()[i] + ","
            }
        }
        // This fixed name is what onActivityResult later uses to recognise a batch record.
        batch.name = "批量邀请"

        if (TextUtils.isEmpty(batch.houseId)) {
            // Scene type "4" may submit without a visit address, and every other type needs at
            // least one selected house.
            if (scenceDetail.type != "4") {
                ToastUtils.showToast(this@VisitorInviteActivity, "请选择来访地址")
                return
            }

        }

        if (batch.visitTime.isEmpty()) {
            ToastUtils.showToast(this@VisitorInviteActivity, "请设置开始时间")
            return
        }
        if (batch.invalidDate.isEmpty()) {
            ToastUtils.showToast(this@VisitorInviteActivity, "请设置结束时间")
            return
        }

        val currentMillis = System.currentTimeMillis()
        val visitMillis = DateUtils.toMillis(batch.visitTime, true)
        val endMillis = DateUtils.toMillis(batch.invalidDate, true)
        // Moves the window to start now and keeps its length: the end moves forward by now minus
        // the chosen start. For a 10:00 start, a 12:00 end and a 10:30 submit, the end becomes
        // 12:30 and visitTime becomes 10:30.
        val adjustedEnd = endMillis + (currentMillis - visitMillis)
        batch.invalidDate = DateUtil.format(adjustedEnd)
        batch.visitTime = DateUtil.format(System.currentTimeMillis())

        // Disabled during the request to block repeat taps, and re-enabled on success, on an empty
        // response and on an exception.
        findViewById<TextView>(R.id.create_qr_code).isEnabled = false
        CoroutineLauncher.launch(this@VisitorInviteActivity) {
            try {
                val requestJson = JsonUtils2.json().stringify(CreateVisitorPostBean.serializer(), batch)
                val body: RequestBody = RequestBodies.toRequestBody(requestJson)
                // The scene id is passed as both path arguments of createVisitor.
                val response = MemberApi.createVisitor(scenceId, scenceId, body)
                val bean: VisitorBean? = response.data
                if (bean != null) {
                    ToastUtils.showSuccess(this@VisitorInviteActivity, "创建成功")
                    findViewById<TextView>(R.id.create_qr_code).isEnabled = true

                    // On success the returned VisitorBean and the scene go to
                    // VisitorQrCodeActivity, which shows the QR code.
                    IntentUtils2.createIntent(
                        this@VisitorInviteActivity,
                        VisitorQrCodeActivity::class.java,
                        Pair("visitorBean", bean),
                        Pair("scenceDetail", scenceDetail)
                    ).also {
                        startActivity(it)
                        overridePendingTransition(
                            com.lorvalio.core.R.anim.translation_right_in,
                            com.lorvalio.core.R.anim.translation_right_out
                        )
                    }
                } else {
                    findViewById<TextView>(R.id.create_qr_code).isEnabled = true
                    ToastUtils.showError(this@VisitorInviteActivity, response.message)
                }
            } catch (throwable: Exception) {
                findViewById<TextView>(R.id.create_qr_code).isEnabled = true
                if (throwable is HttpException) {
                    ErrorHandler.handle(this@VisitorInviteActivity, throwable)
                } else {
                    ErrorHandler.handle(this@VisitorInviteActivity, throwable)
                }
            }
        }
    }

    private fun submitNormal(scenceId: String) {
        val visitor = visitorPost

        // A plate number is optional and is validated only when it is not blank.
        if (visitor.plateNum.isNotBlank() && !PlateNumberValidator.isValidPlate(visitor.plateNum)) {
            ToastUtils.showToast(this@VisitorInviteActivity, "车牌号不合法")
            return
        }

        visitor.houseId = ""
        // gets selected house ids from normal invite page
        for (i in 0 until normalInviteFragment.selectedHouseIds.size) {
            if (i == normalInviteFragment.selectedHouseIds.size - 1) {
                visitor.houseId = visitor.houseId + normalInviteFragment.selectedHouseIds.get(i)
            } else if (!TextUtils.isEmpty(normalInviteFragment.selectedHouseIds.get(i))) {
                visitor.houseId = visitor.houseId + normalInviteFragment.selectedHouseIds.get(i) + ","
            }
        }
        // As in submitBatch, only scene type "4" may go on with no selected house.
        if (visitor.houseId.isNullOrEmpty()) {
            if (scenceDetail.type != "4") {
                ToastUtils.showToast(this@VisitorInviteActivity, "请选择来访地址")
                return
            }
        }

        if (visitor.visitTime.isEmpty()) {
            ToastUtils.showToast(this@VisitorInviteActivity, "请设置开始时间")
            return
        }
        if (visitor.invalidDate.isEmpty()) {
            ToastUtils.showToast(this@VisitorInviteActivity, "请设置结束时间")
            return
        }

        val currentMillis = System.currentTimeMillis()
        val visitMillis = DateUtils.toMillis(visitor.visitTime, true)
        val invalidMillis = DateUtils.toMillis(visitor.invalidDate, true)
        // Shifts the end forward by the time since the chosen start, so it keeps the window's
        // length measured from now. A 09:00 start and an 11:00 end submitted at 09:15 give an end
        // of 11:15.
        visitor.invalidDate = DateUtil.format(invalidMillis + (currentMillis - visitMillis))

        // Compares the original visitTime with the shifted end as strings. The order holds only
        // where both strings share the same date layout from the form and DateUtil.format.
        if (visitor.visitTime > visitor.invalidDate) {
            ToastUtils.showToast(this@VisitorInviteActivity, "开始时间必须小于结束时间")
            return
        }

        //兼容处理历史时间
        visitor.visitTime = DateUtil.format(System.currentTimeMillis())

        // The button stays disabled until the request finishes, which stops a second invitation
        // being sent.
        findViewById<TextView>(R.id.create_qr_code).isEnabled = false
        CoroutineLauncher.launch(this@VisitorInviteActivity) {
            try {
                val json = JsonUtils2.json().stringify(CreateVisitorPostBean.serializer(), visitor)
                val body = RequestBodies.toRequestBody(json)
                val response = MemberApi.createVisitor(scenceId, scenceId, body)
                // A response with no data is shown as an error message, and the button is enabled
                // again so the user can retry.
                val bean = response.data
                if (bean != null) {
                    ToastUtils.showSuccess(this@VisitorInviteActivity, "创建成功")
                    findViewById<TextView>(R.id.create_qr_code).isEnabled = true

                    IntentUtils2.createIntent(
                        this@VisitorInviteActivity,
                        VisitorQrCodeActivity::class.java,
                        Pair("visitorBean", bean),
                        Pair("scenceDetail", scenceDetail)
                    ).also {
                        startActivity(it)
                        overridePendingTransition(
                            com.lorvalio.core.R.anim.translation_right_in,
                            com.lorvalio.core.R.anim.translation_right_out
                        )
                    }
                } else {
                    findViewById<TextView>(R.id.create_qr_code).isEnabled = true
                    ToastUtils.showError(this@VisitorInviteActivity, response.message)
                }
            } catch (throwable: Exception) {
                findViewById<TextView>(R.id.create_qr_code).isEnabled = true
                if (throwable is HttpException) {
                    ErrorHandler.handle(this@VisitorInviteActivity, throwable)
                } else {
                    ErrorHandler.handle(this@VisitorInviteActivity, throwable)
                }
            }
        }
    }


}
