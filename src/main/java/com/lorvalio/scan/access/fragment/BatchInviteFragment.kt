/*
 * Builds the batch visitor invitation form. It loads the host activity's house links, shows one
 * checkbox row per invitable location, and writes the people count, note, visit time and expiry
 * date into the activity's batchPost. loadRunnable runs fetchHouseLinks on view creation and each
 * time the fragment is shown again. The coroutine filters the links and sends messages to
 * MessageHandler, which fills the rows on the handler's thread. Row i in addressRows corresponds
 * to houseLinks[i], with the static row at index 0. Each checkbox change adds or removes that
 * link's houseId in selectedHouseIds and calls updateSubmitButton(2).
 */
package com.lorvalio.scan.access.fragment

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.BaseFragment

import com.lorvalio.core.error.ErrorHandler
import com.lorvalio.core.rx.RxTextView
import com.lorvalio.core.util.AutoDisposeUtil
import com.lorvalio.core.util.CoroutineLauncher
import com.lorvalio.core.util.DateUtil
import com.lorvalio.core.weight.MarqueeTextView
import com.lorvalio.scan.access.R
import com.lorvalio.scan.access.api.MemberApi
import com.lorvalio.scan.access.activity.VisitorInviteActivity
import com.lorvalio.scan.access.adapter.OptionAdapter
import com.lorvalio.scan.access.bean.v3.HouseLinkInfo
import com.lorvalio.scan.access.bean.v3.VisitorBean
import com.lorvalio.scan.access.utils.DensityUtils

import kotlinx.android.synthetic.main.fragment_batch_invite.*

import retrofit2.HttpException

/**
 * 批量邀请
 */
class BatchInviteFragment : BaseFragment() {

    /**
     * The text watcher clamps this to 1..10; the plus and minus buttons step it by one.
     */
    private var peopleCount = 2 //人数

    /**
     * Ensures the static first row is added to addressRows only once, so it stays at index 0.
     */
    private var firstAddressRow: Boolean = true

    /**
     * True while spinner position 0 (one day) is selected and false for position 1.
     */
    private var isOneDayValid: Boolean = true
    /**
     * Holds only links whose enableInviteVisitor is "1", in response order; its indexes match
     * addressRows.
     */
    private var houseLinks: ArrayList<HouseLinkInfo> = ArrayList()
    private var addressRows = ArrayList<LinearLayout>()//地点集合
    /**
     * Every fetch refills this with all invitable houseIds, matching the rows, which are created
     * checked.
     */
    private var selectedHouseIds: ArrayList<String> = ArrayList()//选中地点的集合

    /**
     * Casts the host to VisitorInviteActivity, so the fragment must be attached to that activity
     * when this runs.
     */
    private val loadRunnable = Runnable {
        fetchHouseLinks((activity as VisitorInviteActivity).scenceDetail.id)
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_batch_invite
    }

    /**
     * Returns the live list, so callers see later checkbox changes.
     */
    fun getSelectedHouseIds(): ArrayList<String> {
        return selectedHouseIds
    }

    /**
     * 填充表单
     */
    fun fillForm(visitorBean: VisitorBean) {

        // An empty visitTime selects the one-day option; any other value selects the three-day
        // option.
        if (visitorBean.visitTime == "") {
            time_spinner.setSelection(0)
        } else {
            time_spinner.setSelection(1)
        }
        people_counts.setText(visitorBean.effectNum.toString())
        note.setText(visitorBean.note)
        // The !! throws if the name is null. Trailing empty pieces are dropped, so "A,B," gives
        // ["A","B"].
        val locationNames = visitorBean.houseLocationName!!.split(",".toRegex()).dropLastWhile { it.isEmpty() }
            .toTypedArray()
        //地点补充
        for (i in addressRows.indices) {

            // The static row keeps its label at child 1 and its checkbox at child 2; inflated rows
            // use children 0 and 1. A change of checked state fires the row's listener, which
            // updates selectedHouseIds.
            if (i == 0) {
                val checkBox = addressRows[i].getChildAt(2) as CheckBox
                val textView = addressRows[i].getChildAt(1) as TextView
                checkBox.isChecked = locationNames.contains(textView.text)
            } else {
                val checkBox = addressRows[i].getChildAt(1) as CheckBox
                val textView = addressRows[i].getChildAt(0) as TextView
                checkBox.isChecked = locationNames.contains(textView.text)
            }
        }
    }

    override fun initViewCreated(savedInstanceState: Bundle?) {
        super.initViewCreated(savedInstanceState)

        // Posting defers the fetch until the current message on this thread's looper has finished.
        val handler = Handler()
        handler.post(loadRunnable)
        // Checked before the listener is attached, so this default does not add an id; the fetch
        // fills selectedHouseIds.
        batch_address_cb.isChecked = true

        batch_address_cb.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                // The static row always maps to houseLinks[0].
                selectedHouseIds.add(houseLinks[0].houseId!!)
            } else {
                selectedHouseIds.remove(houseLinks[0].houseId!!)
            }
            (activity as VisitorInviteActivity).updateSubmitButton(2)
        }

        //将第一行的地点添加到集合
        if (firstAddressRow) {
            addressRows.add(batch_address_ll)
            firstAddressRow = false
        }

        //默认2个人
        people_counts.setText("2")
        // Worked cases: "" becomes 0 and is reset to "1"; "15" becomes "10" with a toast;
        // "99999999999" fails toIntOrNull, becomes Int.MAX_VALUE and is also capped at 10. Each
        // setText emits again, and that pass sees a value in range.
        RxTextView.textChanges(people_counts)
            .`as`(AutoDisposeUtil.scopeProvider(this))
            .subscribe { charSequence: CharSequence ->

                //人数 (digits past the Int range count as too many)
                peopleCount =
                    if (!TextUtils.isEmpty(charSequence)) charSequence.toString().toIntOrNull() ?: Int.MAX_VALUE else 0

                //至少1个人
                if (peopleCount < 1) {
                    people_counts.setText("1")
                    peopleCount = 1
                }
                if (peopleCount > 10) {
                    people_counts.setText("10")
                    peopleCount = 10

                    Toast.makeText(context, "邀请人次不能超过10", Toast.LENGTH_SHORT).show()
                }

                if (isOneDayValid) {
                    (activity as VisitorInviteActivity).batchPost.effectNum = peopleCount
                }
                //赋值给提交对象
                (activity as VisitorInviteActivity).batchPost.effectNum = peopleCount
            }

        //人数，减
        batch_reduce
            .setOnClickListener {
                // setText re-runs the text watcher, which clamps the value and copies it into
                // batchPost.effectNum.
                peopleCount--
                people_counts.setText(peopleCount.toString())
                if (peopleCount == 1) {
                    batch_reduce.isEnabled = false
                }
                batch_add.isEnabled = true
            }

        //人数，加
        batch_add
            .setOnClickListener {
                peopleCount++
                people_counts.setText(peopleCount.toString())
                if (peopleCount == 10) {
                    batch_add.isEnabled = false
                }
                batch_reduce.isEnabled = true
            }

        //输入拜访事由
        RxTextView.textChanges(note)
            .`as`(AutoDisposeUtil.scopeProvider(this))
            .subscribe { charSequence: CharSequence ->

                //赋值给提交对象
                (activity as VisitorInviteActivity).batchPost.note = charSequence.toString()
            }

        //选择拜访时间
        val scheduleList = listOf("一天一次有效", "三天连续有效")
        // Position 0 is one day and position 1 is three consecutive days; onItemSelected relies on
        // this order.
        time_spinner.adapter =
            OptionAdapter(scheduleList.map { TimeOption(it) })
        time_spinner
            .onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // visitTime is reset to the current time on every selection.
                val currentTimeMillis = System.currentTimeMillis()
                val activity = activity as VisitorInviteActivity
                activity.batchPost.visitTime = DateUtil.format(currentTimeMillis)
                when (position) {
                    0 -> {
                        isOneDayValid = true
                        activity.batchPost.effectNum = peopleCount
                        // For example, a selection at time t expires at t + 86,400,000 ms.
                        activity.batchPost.invalidDate =
                            DateUtil.format(currentTimeMillis + 24 * 60 * 60 * 1000)
                    }
                    1 -> {
                        isOneDayValid = false
                        // For the three-day option, effectNum is set to 0 here.
                        activity.batchPost.effectNum = 0
                        // The expiry is t + 259,200,000 ms, three days after the selection.
                        activity.batchPost.invalidDate =
                            DateUtil.format(currentTimeMillis + 3 * 24 * 60 * 60 * 1000)
                    }
                    else -> {
                    }
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    /**
     * Each time the fragment is shown, the fetch runs again, which rebuilds the added rows and
     * re-selects every location.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        if (!hidden) {
            val handler = Handler()
            handler.post(loadRunnable)
        }
    }


    /**
     * Reset to 0 before each rebuild, so added rows get indexes 1, 2, … matching houseLinks.
     */
    private var sentCount: Int = 0
    private val uiHandler = MessageHandler()

    /**
     * Message 1 adds a row for the location name in obj, message 2 sets the static row's label,
     * and message 3 sets the static row to 30dp high and full width.
     */
    @SuppressLint("HandlerLeak")
    private inner class MessageHandler : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == 1) run {
                val address = msg.obj as String
                // Incremented before use, so the first added row gets index 1.
                sentCount++
                createAddressRow(address, sentCount)
            }
            if (msg.what == 2) run { batch_address.text = msg.obj as String }
            if (msg.what == 3) run {
                val activity = activity as VisitorInviteActivity

                // The activity keeps the same params object that is edited below and assigned
                // back.
                activity.layoutParams = batch_address_ll.layoutParams as LinearLayout.LayoutParams

                activity.layoutParams?.height = DensityUtils().dp2px(activity, 30.0f)
                activity.layoutParams?.width = ViewGroup.LayoutParams.MATCH_PARENT

                batch_address_ll.layoutParams =
                    activity.layoutParams
            }
        }
    }

    /**
     * 动态创建地点布局
     *
     * @param address 地点
     * @param index   地点序号
     */
    private fun createAddressRow(address: String, index: Int) {
        // Each call appends a row, so the calls must come in houseLinks order for the indexes to
        // line up.
        val addressRow = LayoutInflater.from(context)
            .inflate(R.layout.address_add_view, null) as LinearLayout

        //将地点布局添加到集合
        addressRows.add(addressRow)

        // fillForm reads the label at child 0 and the checkbox at child 1 of each inflated row.
        val addressTxt = addressRow.getChildAt(0) as MarqueeTextView

        addressTxt.text = address
        //默认选中
        (addressRow.getChildAt(1) as CheckBox).isChecked = true

        (addressRow.getChildAt(1) as CheckBox).setOnCheckedChangeListener { _, isChecked ->

            if (isChecked) {
                // The index is captured at creation and must stay aligned with houseLinks; a
                // later fetch that shrinks the list can make it out of range.
                selectedHouseIds.add(houseLinks[index].houseId!!)
            } else {
                // remove drops only the first matching id.
                selectedHouseIds.remove(houseLinks[index].houseId!!)

            }
            (activity as VisitorInviteActivity).updateSubmitButton(2)
        }
        // Rows appear in message order, and one handler keeps that order equal to list order.
        batch_address_ll_add.addView(addressRow)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun fetchHouseLinks(scenceId: String) {
        CoroutineLauncher.launch(this) {
            try {
                val response = MemberApi.getHouseLinks(scenceId)
                // A null body does nothing; an empty list shows the dialog and hides the static
                // checkbox.
                val body = response.data
                body?.let {
                    if (it.isNotEmpty()) {
                        // The list is cleared only on a non-empty response, so an empty or failed
                        // fetch keeps the previous links.
                        houseLinks.clear()
                        for (i in it.indices) {

                            if (it[i].enableInviteVisitor == "1") {
                                houseLinks.add(it[i])
                            }
                        }
                        // Uses the same filter as above, so selectedHouseIds[i] corresponds to
                        // houseLinks[i] right after a fetch.
                        selectedHouseIds.clear()
                        for (i in it.indices) {
                            if (it[i].enableInviteVisitor == "1") {
                                selectedHouseIds.add(it[i].houseId!!)
                            }
                        }

                        // Entries exist but none allow invitations; no rows are added below.
                        if (houseLinks.size == 0) {
                            (activity as VisitorInviteActivity).showCustomDialog()
                            batch_address_cb.visibility = View.GONE
                        }


                        // Tests the unfiltered response size.
                        if (it.size > 1) {
                            uiHandler.sendEmptyMessage(3)
                        }
                        // Index 0 fills the static first row through message 2; later indexes each
                        // add a row through message 1, in list order.
                        // A reload (onHiddenChanged) rebuilds the added rows from scratch.
                        batch_address_ll_add.removeAllViews()
                        // Keeps only the static row at index 0 before new rows are added.
                        while (addressRows.size > 1) addressRows.removeAt(addressRows.size - 1)
                        sentCount = 0
                        for (i in 0 until houseLinks.size) {
                            //动态加载地址
                            val message = Message()
                            message.obj = houseLinks[i].houseDetail?.locationName

                            // Index 0 relabels the static row; every later index adds a new row.
                            if (i > 0) {
                                message.what = 1
                                uiHandler.sendMessage(message)
                            } else {
                                message.what = 2
                                uiHandler.sendMessage(message)
                            }
                        }
                    } else {
                        (activity as VisitorInviteActivity).showCustomDialog()
                        batch_address_cb.visibility = View.GONE
                    }

                }
            } catch (e: Exception) {
                // Errors are passed to ErrorHandler only while the fragment still has a context;
                // both branches do the same thing.
                val ctx = context
                when (e) {
                    is HttpException -> if (ctx != null) ErrorHandler.handle(ctx, e)
                    else -> if (ctx != null) ErrorHandler.handle(ctx, e)
                    }

            }
        }
    }

}
