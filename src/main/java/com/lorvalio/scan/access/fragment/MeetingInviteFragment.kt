/*
 * Collects a meeting invitation's title, attendee count, address, start and end time and house
 * link, and writes each value into the hosting VisitorInviteActivity's conferencePost as the user
 * edits. Text watchers, the count buttons, the checkbox and the house loader all feed the shared
 * flags titleFilled and hasHouses, and each of them recomputes the submit button through
 * updateSubmitButton with the same rule. House links are fetched for the activity's scene after
 * the view is set up and again each time the fragment is shown. The result fills a spinner, and a
 * delayed handler message then narrows the spinner if it is too wide. The activity's scenceDetail
 * must be set before the view is created, because the pickers, the loader and every watcher read
 * it.
 */
package com.lorvalio.scan.access.fragment

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.LinearLayout
import androidx.fragment.app.BaseFragment
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.bigkoo.pickerview.view.TimePickerView
import com.lorvalio.core.error.ErrorHandler
import com.lorvalio.core.rx.RxTextView
import com.lorvalio.core.toast.ToastUtils
import com.lorvalio.core.util.AutoDisposeUtil
import com.lorvalio.core.util.CoroutineLauncher
import com.lorvalio.core.util.DateUtil
import com.lorvalio.scan.access.R
import com.lorvalio.scan.access.api.MemberApi
import com.lorvalio.scan.access.activity.VisitorInviteActivity
import com.lorvalio.scan.access.adapter.HouseLabelProvider
import com.lorvalio.scan.access.adapter.OptionAdapter
import com.lorvalio.scan.access.bean.v3.HouseDetail
import com.lorvalio.scan.access.bean.v3.HouseLinkInfo
import com.lorvalio.scan.access.bean.v3.MeetingBean
import com.lorvalio.scan.access.utils.DateFormatUtils
import com.lorvalio.scan.access.utils.DensityUtils
import com.lorvalio.scan.access.utils.ScreenUtils
import kotlinx.android.synthetic.main.fragment_meeting_invite.*
import java.util.Calendar
import java.util.Date
import retrofit2.HttpException

/**
 * Every callback casts activity to VisitorInviteActivity, so any other host makes these casts
 * throw ClassCastException.
 */
class MeetingInviteFragment : BaseFragment() {
    private var startPicker: TimePickerView? = null
    private var endPicker: TimePickerView? = null
    /**
     * Set from the title text and used as the first half of the submit-button rule.
     */
    private var titleFilled = false
    private var addressFilled = false

    /**
     * Epoch millis, reset to the current time by initStartPicker and then replaced only by an
     * accepted start-picker selection.
     */
    var startTime: Long = System.currentTimeMillis()
    var endTime: Long = System.currentTimeMillis()
    /**
     * Filled and emptied by the address checkbox listener.
     */
    val selectedIds = arrayListOf<String>()

    /* 添加View的保存列表 */
    private val meetingList = ArrayList<MeetingBean>()
    private val addressViews = ArrayList<LinearLayout>()

    /**
     * Starts true so the button rule does not block before any house list has arrived.
     */
    private var hasHouses = true

    /**
     * Runs on the main looper after the current message, so the scene id is read from the activity
     * only once the current setup or show event has finished.
     */
    private val loadHousesTask = object : Runnable {
        override fun run() {
            val scenceDetail = (activity as VisitorInviteActivity).scenceDetail
            launchLoadHouses(scenceDetail.id)
        }
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_meeting_invite
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun initViewCreated(savedInstanceState: Bundle?) {
        super.initViewCreated(savedInstanceState)
        val meetingAddView = LayoutInflater.from(context).inflate(R.layout.address_add_view, null)
        addressViews.add(meetingAddView as LinearLayout)
        // Checked before the listener is attached, so this initial state does not run the toggle
        // logic below.
        meeting_address_cb.isChecked = true
        meeting_address_cb.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                // The checkbox toggles the id of the first meeting entry. meetingList is never
                // filled, so with no entry there is nothing to toggle.
                meetingList.firstOrNull()?.id?.let { selectedIds.add(it) }
            } else {
                meetingList.firstOrNull()?.id?.let { selectedIds.remove(it) }
            }
            // hasHouses here follows the checkbox rather than the loaded house list (the ids it
            // would add never exist). A later reload can overwrite it with true or false.
            hasHouses = isChecked

            (activity as VisitorInviteActivity).updateSubmitButton(
                3,
                // The same rule as refreshConfirmState.
                titleFilled && ((activity as VisitorInviteActivity).scenceDetail.type == "4" || hasHouses)
            )
        }

        /*设置会议开始时间和结束时间*/
        /*初始化开始时间选择器*/
        initStartPicker()

        /*初始化结束时间选择器*/
        initEndPicker()
        Handler().post(loadHousesTask)
        meeting_people_counts.setText("3")
        meeting_add.setOnClickListener {
            /*counts文本为空时先设置为0*/
            if (TextUtils.isEmpty(meeting_people_counts.text)) {
                meeting_people_counts.setText("0")
            }
            // The empty case has just become "0", and the watcher below keeps the text at 1000 or
            // less; for example, 999 becomes 1000 and is stored, while 1000 only shows the toast.
            var counts: Int = meeting_people_counts.text.toString().toInt()
            /* 增加人数*/
            if (counts < 1000) {
                meeting_people_counts.setText((++counts).toString())
                (activity as VisitorInviteActivity).conferencePost.planPerson = counts
            } else {
                context?.let { ToastUtils.showInfo(it, "与会人数不能超过一千人") }
            }
        }
        meeting_reduce.setOnClickListener {
            /*counts文本为空时先设置为0*/
            if (TextUtils.isEmpty(meeting_people_counts.text)) {
                meeting_people_counts.setText("0")
            }
            var counts: Int = meeting_people_counts.text.toString().toInt()
            /*减少人数*/
            if (--counts <= 0) {
                counts = 0
            }
            meeting_people_counts.setText(counts.toString())
            (activity as VisitorInviteActivity).conferencePost.planPerson = counts
        }

        /*Person Count Input Limit*/
        RxTextView.textChanges(meeting_people_counts).`as`(AutoDisposeUtil.scopeProvider(this))
            .subscribe(object : io.reactivex.functions.Consumer<Any> {
                override fun accept(t: Any) {
                    // Empty text disables the button whatever the title holds and stores 0
                    // attendees.
                    if (!TextUtils.isEmpty(t as CharSequence)) {
                        (activity as VisitorInviteActivity).updateSubmitButton(
                            3,
                            titleFilled && ((activity as VisitorInviteActivity).scenceDetail.type == "4" || hasHouses)
                        )
                        // Text that is not a number also gives null here and falls into the clamp
                        // below.
                        var counts: Int = meeting_people_counts.text.toString().toIntOrNull() ?: Int.MAX_VALUE
                        // Typed values above 1000, digits past the Int range included, are written
                        // back as "1000" and stored as 1000 in planPerson (the change event that
                        // setText fires meanwhile is dropped by the AutoDispose observer).
                        if (counts > 1000) {
                            meeting_people_counts.setText("1000")
                            context?.let { ToastUtils.showInfo(it, "与会人数不能超过一千人") }
                            counts = 1000
                        }
                        (activity as VisitorInviteActivity).conferencePost.planPerson = counts
                    } else {
                        (activity as VisitorInviteActivity).updateSubmitButton(3, false)
                        (activity as VisitorInviteActivity).conferencePost.planPerson = 0
                    }
                }
            })

        /*Title Input Limit*/
        RxTextView.textChanges(meeting_title).`as`(AutoDisposeUtil.scopeProvider(this))
            .subscribe(object : io.reactivex.functions.Consumer<Any> {
                override fun accept(t: Any) {
                    (activity as VisitorInviteActivity).conferencePost.title = meeting_title.text.toString()
                    // The title is stored on every change, even when it becomes empty.
                    titleFilled = !TextUtils.isEmpty(t as CharSequence)
                    (activity as VisitorInviteActivity).updateSubmitButton(3, titleFilled && ((activity as VisitorInviteActivity).scenceDetail.type == "4" || hasHouses))
                }
            })

        val inputDetailAddress = RxTextView.textChanges(meeting_et_address).`as`(AutoDisposeUtil.scopeProvider(this))
        inputDetailAddress.subscribe(object : io.reactivex.functions.Consumer<Any?> {
            override fun accept(t: Any?) {
                (activity as VisitorInviteActivity).conferencePost.bindingAddress = meeting_et_address.text.toString()
                // Only the stored bindingAddress changes the outcome here; addressFilled is not
                // part of the button rule.
                addressFilled = !TextUtils.isEmpty(t as CharSequence)
                (activity as VisitorInviteActivity).updateSubmitButton(
                    3,
                    // One rule for the button, the one refreshConfirmState and the title and
                    // count watchers use.
                    titleFilled && ((activity as VisitorInviteActivity).scenceDetail.type == "4" || hasHouses)
                )
            }
        })
        /*Start Picker*/
        meeting_start_ll_time.setOnClickListener {
            // Both pickers are built earlier in initViewCreated, before these click listeners are
            // set.
            startPicker?.show()
        }

        /*End Picker*/
        meeting_end_ll_time.setOnClickListener {
            endPicker?.show()
        }
    }

    /**
     * The button is enabled only when the title is non-empty and either the scene type is "4" or
     * hasHouses is true; for example, a title "A" with type "2" and no houses gives false.
     */
    fun refreshConfirmState() {
        (activity as VisitorInviteActivity).updateSubmitButton(
            3,
            titleFilled && ((activity as VisitorInviteActivity).scenceDetail.type == "4" || hasHouses)
        )
    }

    /*startTime picker*/
    private fun initStartPicker() {

        /* 获取当前年月日时分秒 */
        startTime = System.currentTimeMillis()
        /*设置默认显示的时间*/
        meeting_start_tv_time.text = DateFormatUtils.formatTime(startTime, true)
        (activity as VisitorInviteActivity).conferencePost.startDate = DateUtil.format(startTime)
        /* 构建Picker*/
        startPicker = TimePickerBuilder(
            context,
            object : OnTimeSelectListener {
                override fun onTimeSelect(date: Date, v: View?) {
                    /*早于当前时间不能选*/
                    val currentTimeMillis = System.currentTimeMillis()
                    // A time earlier than this moment is refused with a warning, and the previous
                    // label, startDate and startTime stay as they were.
                    if (currentTimeMillis > date.time) {
                        context?.let { ToastUtils.showWarning(it, "开始时间不能小于当前时间") }
                    } else {
                        meeting_start_tv_time.text = DateFormatUtils.formatTime(date.time, true)
                        (activity as VisitorInviteActivity).conferencePost.startDate =
                            DateUtil.format(date.time)
                        startTime=date.time
                    }
                }
            }
        ).setType(booleanArrayOf(true, true, true, true, true, false)).setCancelText(
            "取消")
            .setSubmitText("确定")
            .setTitleText("请选择时间").isDialog(false).build()
    }

    /*endTime picker*/
    private fun initEndPicker() {

        // The default end comes from getDayOverTime, is shown and stored as invalidDate, and seeds
        // the picker below.
        endTime = DateFormatUtils.getDayOverTime()
        /*设置默认显示的时间*/
        meeting_end_tv_time.text = DateFormatUtils.formatTime(endTime, true)
        (activity as VisitorInviteActivity).conferencePost.invalidDate = DateUtil.format(endTime)
        /*选择器默认显示结束时间*/
        val initEndTime = Calendar.getInstance()
        // Passed to setDate so the end picker opens at that default; the start picker is given no
        // initial date.
        initEndTime.timeInMillis = endTime

        /* 构建Picker*/
        endPicker = TimePickerBuilder(
            context,
            object : OnTimeSelectListener {
                override fun onTimeSelect(date: Date, v: View?) {
                    /*早于当前时间不能选*/
                    val currentTimeMillis = System.currentTimeMillis()
                    // As with the start, past times are refused and leave invalidDate and endTime
                    // unchanged.
                    if (currentTimeMillis > date.time) {
                        context?.let { ToastUtils.showWarning(it, "结束时间不能小于当前时间") }
                    } else {
                        meeting_end_tv_time.text = DateFormatUtils.formatTime(date.time, true)
                        (activity as VisitorInviteActivity).conferencePost.invalidDate =
                            DateUtil.format(date.time)
                        endTime=date.time
                    }
                }

            }).setType(booleanArrayOf(true, true, true, true, true, false)).setCancelText("取消")
            .setSubmitText("确定")
            .setTitleText("请选择时间")
            .setDate(initEndTime)
            .isDialog(false).build()
    }

    /**
     * Each time the fragment is shown again, the houses are fetched anew, and the spinner adapter
     * and listener are replaced.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        /* hidden  == false 表示显示  */
        if (!hidden) {
            Handler().post(loadHousesTask)
        }
    }

    /**
     * Created during fragment construction on the main thread, so its messages run on the main
     * looper.
     */
    private val handler=MeetingInviteHandler()
    inner class MeetingInviteHandler : Handler() {
        override fun handleMessage(msg: Message) {
            // Message 1 is the only one sent from this class. Messages 2 and 3 are handled here,
            // but nothing sends them.
            if (msg.what == 1) {
                // The synthetic view lookup returns null once the view is gone, and the delayed
                // message can arrive after that.
                if (meeting_address_spinner!=null) {
                    // Uses the spinner's laid-out width. For example, on a 1080 px screen at
                    // density 3, the limit is 1080 - 246 = 834 px, and a wider spinner is set to
                    // 1080 - 336 = 744 px. context!! throws if the fragment is already detached.
                    if (meeting_address_spinner.width > ScreenUtils.getScreenWidth(context) - DensityUtils().dp2px(context!!, 82f)) {
                        val params = meeting_address_spinner.layoutParams as LinearLayout.LayoutParams
                        params.width = ScreenUtils.getScreenWidth(context) - DensityUtils().dp2px(context!!, 112f)
                        meeting_address_spinner.layoutParams = params
                    }
                }
            }
            if (msg.what == 2) {
                // The sender must put a String in obj, or the cast fails.
                meeting_address.text = msg.obj as String
            }
            // The params object is stored on the activity and changed there before being set back,
            // with a height of 30 dp and full width.
            if (msg.what == 3) {
                (activity as VisitorInviteActivity).layoutParams = meeting_address_ll.layoutParams as LinearLayout.LayoutParams
                (activity as VisitorInviteActivity).layoutParams?.height = DensityUtils().dp2px((activity as VisitorInviteActivity), 30f)
                (activity as VisitorInviteActivity).layoutParams?.width = LinearLayout.LayoutParams.MATCH_PARENT
                meeting_address_ll.setLayoutParams((activity as VisitorInviteActivity).layoutParams)
            }
        }
    }


    /**
     * Runs through CoroutineLauncher tied to this fragment. When data is null, nothing is changed,
     * so hasHouses and the spinner keep their previous state.
     */
    private fun launchLoadHouses(sceneId: String) {
        CoroutineLauncher.launch(this) {
            try {
                val baseBean = MemberApi.getHouseLinks(sceneId)

                if (baseBean.data != null) {
                    // The response list itself is cast and changed, not copied.
                    val houseLinkInfoList = baseBean.data as ArrayList<HouseLinkInfo>
                    // For scene type "4", a label-only entry is inserted at index 0, so the list
                    // is never empty in that case and the else branch cannot run.
                    if ((activity as VisitorInviteActivity).scenceDetail.type == "4") {
                        houseLinkInfoList.add(
                            0,
                            HouseLinkInfo(houseDetail = HouseDetail(locationName = "园区出入口"))
                        )
                    }
                    if (houseLinkInfoList.isNotEmpty()) {
                        hasHouses = true
                        refreshConfirmState()
                        // Labels are mapped in list order, so spinner positions match indexes in
                        // houseLinkInfoList; an entry without a locationName throws here and lands
                        // in the catch below.
                        meeting_address_spinner.adapter=OptionAdapter(houseLinkInfoList.map { HouseSpinnerItem(it) })
                        meeting_address_spinner.onItemSelectedListener=HouseSelectionListener(houseLinkInfoList)
                        // Sent 200 ms after the adapter is set, so the width check runs on a
                        // measured spinner.
                        handler.sendEmptyMessageDelayed(1,200)
                    } else {
                        // With no houses, the button turns off unless the scene type is "4", the
                        // activity shows its dialog and the address checkbox is hidden.
                        hasHouses = false
                        refreshConfirmState()
                        (activity as VisitorInviteActivity).showCustomDialog()
                        meeting_address_cb.visibility = View.GONE
                    }
                }
            } catch (e: Exception) {
                // Both branches pass the error to ErrorHandler in the same way; when the fragment
                // has no context, the error is dropped.
                when (e) {
                    is HttpException -> {
                        context?.let { context ->
                            ErrorHandler.handle(
                                context, e
                            )
                        }
                    }
                    else -> {
                        context?.let { context ->
                            ErrorHandler.handle(
                                context,
                                e
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * The label is read once at construction, so a null houseDetail or locationName throws
     * NullPointerException here rather than when the spinner draws.
     */
    class HouseSpinnerItem(private val info: HouseLinkInfo) : HouseLabelProvider {
        private val houseName = info.houseDetail?.locationName!!
        override fun getLabel(): String {
            return houseName
        }

    }

    /**
     * Uses the same list the adapter was built from, so position indexes it directly. Android
     * usually reports the initial selection too, which sets devIds from the first entry without
     * any user action.
     */
    inner class HouseSelectionListener(private val houseLinks:ArrayList<HouseLinkInfo>):AdapterView.OnItemSelectedListener{
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            (activity as VisitorInviteActivity).conferencePost.devIds = houseLinks[position].houseId
        }
        /**
         * Leaves devIds at its last selected value.
         */
        override fun onNothingSelected(parent: AdapterView<*>?) {

        }
    }

}
