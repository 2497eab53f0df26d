/*
 * Visitor invitation form that copies the name, phone, plate and people-count fields into the host
 * VisitorInviteActivity's visitorPost as the user types, and turns the count spinner into an
 * effect count plus a visit date and an expiry date. The house list comes from
 * MemberApi.getHouseLinks in loadHouses, which runs when the view is created and again each time
 * the fragment is shown. loadHouses fills houseLinks and selectedHouseIds with the houses that
 * allow invites, then sends UiHandler messages that label the fixed address row and inflate one
 * checkable row for each further house. Each row's checkbox adds or removes its house id in
 * selectedHouseIds and asks the activity to refresh its submit button. fillVisitorForm copies a
 * saved VisitorBean back into the fields and the row checkboxes, so the rows must exist before it
 * is called.
 */
package com.lorvalio.scan.access.fragment

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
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
import com.lorvalio.scan.access.adapter.HouseLabelProvider
import com.lorvalio.scan.access.adapter.OptionAdapter
import com.lorvalio.scan.access.bean.v3.HouseDetail
import com.lorvalio.scan.access.bean.v3.HouseLinkInfo
import com.lorvalio.scan.access.bean.v3.VisitorBean
import com.lorvalio.scan.access.utils.DensityUtils
import retrofit2.HttpException

class NormalInviteFragment : BaseFragment() {

    /**
     * Counts the added address rows during one load, and is passed to addAddressView as that row's
     * index into houseLinks.
     */
    private var currentIndex = 0

    /**
     * Ids of the checked houses. Each load fills it with every house that allows invites, and the
     * row checkboxes then keep it in step. As an ArrayList, remove drops only the first equal id.
     */
    val selectedHouseIds = ArrayList<String>()
    /**
     * Houses from the last load that allow invites, in response order. Entry 0 belongs to the
     * fixed address_ll row and entry i to the i-th added row.
     */
    private val houseLinks = ArrayList<HouseLinkInfo>()
    /**
     * Makes sure address_ll is put into addressLayouts only once, on the first view creation.
     */
    private var firstAttach = true

    /**
     * Checkbox rows in display order. Index 0 is the fixed address_ll row and the rest are
     * inflated rows. fillVisitorForm walks this list.
     */
    private val addressLayouts = ArrayList<LinearLayout>()

    /**
     * Created with the fragment, so Handler() binds it to the Looper of the thread that constructs
     * the fragment. Messages run in the order they are sent.
     */
    private val uiHandler = UiHandler()
    /**
     * Reads the scene id from the host activity. It is posted rather than called, so the load
     * starts after the current view setup has finished.
     */
    private val loadHouseRunnable = Runnable {
        loadHouses((activity as VisitorInviteActivity).scenceDetail.id!!)
    }

    /**
     * Applies load results to the view. Message 1 appends a row, message 2 sets the fixed row's
     * label, and message 3 resizes address_ll.
     */
    inner class UiHandler : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == 1) {
                val address = msg.obj as String
                // Pre-increment keeps each added row's index equal to its position in houseLinks.
                // The first message gets 1, because index 0 is the fixed row. Each load resets the
                // counter before sending.
                currentIndex++
                addAddressView(address, currentIndex)
            }
            // Carries the first house's location name for the fixed row's address view.
            if (msg.what == 2) {
                val addressView: MarqueeTextView = view!!.findViewById<MarqueeTextView>(R.id.address)
                addressView.setText(msg.obj as String)
            }
            if (msg.what == 3) {
                //设置动态addressLL的参数
                val activity = activity as VisitorInviteActivity
                // The params are stored on the activity and set to 30 dp high (through
                // DensityUtils().dp2px) and full width, then applied back to address_ll.
                activity.layoutParams = (view!!.findViewById<LinearLayout>(R.id.address_ll).getLayoutParams() as LinearLayout.LayoutParams)
                activity.layoutParams?.height = DensityUtils().dp2px(activity, 30f)
                activity.layoutParams?.width = ViewGroup.LayoutParams.MATCH_PARENT
                view!!.findViewById<LinearLayout>(R.id.address_ll)
                    .setLayoutParams(activity.layoutParams)
            }
        }
    }


    fun fillVisitorForm(visitorBean: VisitorBean) {
        view!!.findViewById<EditText>(R.id.name).setText(visitorBean.name)
        view!!.findViewById<EditText>(R.id.phone_num).setText(visitorBean.phone)
        view!!.findViewById<EditText>(R.id.car_num).setText(visitorBean.plateNum)

        when {
            // effectNum 1 selects position 0, effectNum 0 selects position 1, and any other value
            // leaves the spinner unchanged.
            visitorBean.effectNum == 1 -> {
                view!!.findViewById<Spinner>(R.id.count_spinner).setSelection(0)
            }
            visitorBean.effectNum == 0 -> {
                view!!.findViewById<Spinner>(R.id.count_spinner).setSelection(1)
            }
        }

        //处理HouseLocationName
        val locationNames = visitorBean.houseLocationName!!.split(",".toRegex())
            .dropLastWhile { it.isEmpty() }
            .toTypedArray()
        // locationNames comes from splitting houseLocationName on commas and dropping trailing
        // empty pieces, so "A,B," gives [A, B]. A row is checked only if its label is one of these
        // names. Setting isChecked runs the row's listener only when the state changes, which
        // keeps selectedHouseIds in step.
        for (i in 0 until addressLayouts.size) {

            // The fixed row keeps its label at child 1 and its checkbox at child 2, while inflated
            // rows use children 0 and 1.
            if (i == 0) {
                (addressLayouts[i].getChildAt(2) as CheckBox).isChecked =
                    locationNames.contains((addressLayouts[i].getChildAt(1) as TextView).text)
            } else {
                (addressLayouts[i].getChildAt(1) as CheckBox).isChecked =
                    locationNames.contains((addressLayouts[i].getChildAt(0) as TextView).text)
            }

        }
        val activity = activity as VisitorInviteActivity
        // With type "4" the fixed row's checkbox is disabled in initViewCreated, so here it is
        // forced back on whatever the bean lists.
        if (activity.scenceDetail.type == "4") {
            view!!.findViewById<CheckBox>(R.id.address_cb).isChecked = true
        }
    }

    override fun initViewCreated(savedInstanceState: Bundle?) {
        super.initViewCreated(savedInstanceState)
        // Posted to a new Handler so the load begins only after this setup, including the
        // address_cb listener, is done.
        Handler().post(loadHouseRunnable)

        // Checked before its listener is attached, so this does not add an id. loadHouses fills
        // selectedHouseIds instead.
        view!!.findViewById<CheckBox>(R.id.address_cb).isChecked = true
        if ((activity as VisitorInviteActivity).scenceDetail.type == "4") {
            view!!.findViewById<CheckBox>(R.id.address_cb).isEnabled = false
        }
        view!!.findViewById<CheckBox>(R.id.address_cb).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                // houseLinks[0] is the house shown by the fixed address_ll row.
                selectedHouseIds.add(houseLinks[0].houseId!!)
            } else {
                selectedHouseIds.remove(houseLinks[0].houseId!!)
            }

            (activity as VisitorInviteActivity).updateSubmitButton(1)

        }
        if (firstAttach) {
            addressLayouts.add(view!!.findViewById<LinearLayout>(R.id.address_ll))
            firstAttach = false
        }
        (activity as VisitorInviteActivity).visitorPost.effectNum = 1


        view!!.findViewById<EditText>(R.id.name).let {
            RxTextView.textChanges(it)
                .`as`(AutoDisposeUtil.scopeProvider(this))
                .subscribe { name ->
                    (activity as VisitorInviteActivity).visitorPost.name = name.toString()
                }
        }

        // An empty field stores 0 people.
        view!!.findViewById<EditText>(R.id.number).let {
            RxTextView.textChanges(it)
                .`as`(AutoDisposeUtil.scopeProvider(this))
                .subscribe { numPeople ->
                    if (!TextUtils.isEmpty(numPeople)) {
                        // Digits past the Int range leave the last parsed count in place.
                        numPeople.toString().toIntOrNull()?.let {
                            (activity as VisitorInviteActivity).visitorPost.numPeople = it
                        }
                    } else {
                        (activity as VisitorInviteActivity).visitorPost.numPeople = 0
                    }
                }
        }

        view!!.findViewById<EditText>(R.id.car_num).let {
            RxTextView.textChanges(it)
                .`as`(AutoDisposeUtil.scopeProvider(this))
                .subscribe { plateNum ->
                    if (!TextUtils.isEmpty(plateNum)) {
                        // Rewriting the text to upper case resets the cursor, so the saved start
                        // is restored afterwards. The change event that setText fires while this
                        // subscriber runs is dropped by its AutoDispose observer, so nothing recurses.
                        val selectionStart: Int = view?.findViewById<EditText>(R.id.car_num)!!.selectionStart
                        (activity as VisitorInviteActivity).visitorPost.plateNum =
                            plateNum.toString().toUpperCase()
                        // The stored value and the shown text are both the upper-cased plate, so
                        // "ab12" becomes "AB12".
                        view?.findViewById<EditText>(R.id.car_num)!!.setText(
                            plateNum.toString().toUpperCase()
                        )
                        view?.findViewById<EditText>(R.id.car_num)!!.setSelection(selectionStart)
                    } else {
                        (activity as VisitorInviteActivity).visitorPost.plateNum = ""
                    }
                }
        }

        view!!.findViewById<EditText>(R.id.phone_num).let {
            RxTextView.textChanges(it)
                .`as`(AutoDisposeUtil.scopeProvider(this))
                .subscribe { phone ->
                    (activity as VisitorInviteActivity).visitorPost.phone = phone.toString()
                }
        }


        // Position 0 maps to effectNum 1 with a one-day expiry, and position 1 maps to effectNum 0
        // with a three-day expiry.
        val list = listOf("一天一次有效", "三天连续有效")
        view!!.findViewById<Spinner>(R.id.count_spinner).adapter =
            OptionAdapter(list.map { CountOption(it) })
        view!!.findViewById<Spinner>(R.id.count_spinner).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // Both dates start from the same moment, so visitTime and invalidDate differ
                    // by exactly the chosen span.
                    val todayMillis = System.currentTimeMillis()
                    (activity as VisitorInviteActivity).visitorPost.visitTime =
                        DateUtil.format(todayMillis)
                    when (position) {
                        // 86400000 ms is 24 hours, so invalidDate is now plus one day.
                        0 -> {
                            (activity as VisitorInviteActivity).visitorPost.effectNum = 1

                            (activity as VisitorInviteActivity).visitorPost.invalidDate =
                                DateUtil.format(todayMillis + 86400000L)
                        }
                        // Three days is 3 × 86400000 = 259200000 ms after now.
                        1 -> {
                            (activity as VisitorInviteActivity).visitorPost.effectNum = 0
                            (activity as VisitorInviteActivity).visitorPost.invalidDate =
                                DateUtil.format(todayMillis + 86400000L * 3)
                        }
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
    }

    /**
     * Inflates one row from address_add_view, with the label at child 0 and a checkbox at child 1.
     * It records the row in addressLayouts and appends it to address_ll_add.
     */
    private fun addAddressView(address: String, index: Int) {
        val addressItem = LayoutInflater.from(context).inflate(R.layout.address_add_view, null)
        val addressLl = addressItem as LinearLayout
        // The checkbox is checked before its listener is attached. This matches the id that
        // loadHouses already put in selectedHouseIds, without adding it a second time.
        addressLayouts.add(addressLl)
        (addressLl.getChildAt(0) as MarqueeTextView).setText(address)
        (addressLl.getChildAt(1) as CheckBox).isChecked = true
        (addressLl.getChildAt(1) as CheckBox).setOnCheckedChangeListener { _, isChecked ->

            if (isChecked) {
                // index is the houseLinks index captured when the row was built. If houseLinks is
                // reloaded to a shorter list, this lookup can go out of range.
                selectedHouseIds.add(houseLinks[index].houseId!!)
            } else {
                selectedHouseIds.remove(houseLinks[index].houseId!!)
            }
            (activity as VisitorInviteActivity).updateSubmitButton(1)

        }
        // Rows are appended in message order, so they appear in houseLinks order.
        view!!.findViewById<LinearLayout>(R.id.address_ll_add).addView(addressItem)
    }


    override fun getLayoutRes(): Int = R.layout.fragment_normal_invite
    /**
     * Wraps a spinner label for OptionAdapter, and getLabel returns the text unchanged.
     */
    class CountOption(private val text: String) : HouseLabelProvider {
        override fun getLabel(): String {
            return text
        }
    }

    /**
     * Showing the fragment again reloads the houses. loadHouses clears the rows already added to
     * address_ll_add before it adds them again.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        if (!hidden) {
            Handler().post(loadHouseRunnable)
        }
    }

    /**
     * Runs through CoroutineLauncher tied to this fragment. A null data list leaves all state as
     * it was.
     */
    private fun loadHouses(scenceId: String) {
        CoroutineLauncher.launch(this) {
            try {
                val housesResp = MemberApi.getHouseLinks(scenceId)
                // The data is cast to a mutable list so that an entry can be inserted at the
                // front.
                val houses: ArrayList<HouseLinkInfo>? = housesResp.data as ArrayList<HouseLinkInfo>?
                if (houses != null) {
                    val activity = activity as VisitorInviteActivity
                    val isPark = activity.scenceDetail.type == "4"

                    // For type "4" a placeholder entry that allows invites, with a fixed location
                    // name, is put first. It becomes houseLinks[0] and fills the fixed row.
                    if (isPark) {
                        houses.add(
                            0,
                            HouseLinkInfo(
                                enableInviteVisitor = "1",
                                houseDetail = HouseDetail(locationName = "园区出入口")
                            )
                        )
                    }

                    if (houses.isNotEmpty()) {
                        // Keeps only entries whose enableInviteVisitor is "1". For example, [A:1,
                        // B:0, C:1] gives houseLinks [A, C].
                        houseLinks.clear()
                        for (i in houses.indices) {
                            if (houses[i].enableInviteVisitor == "1") {
                                houseLinks.add(houses[i])
                            }
                        }
                        // Every house that allows invites starts selected, matching the rows being
                        // created checked. In the example, selectedHouseIds becomes [A.id, C.id].
                        selectedHouseIds.clear()
                        for (i in houses.indices) {
                            if (houses[i].enableInviteVisitor == "1") {
                                selectedHouseIds.add(houses[i].houseId!!)
                            }
                        }

                        //弹出dialog
                        if (houseLinks.size == 0) {
                            // When no house allows invites, the activity shows its dialog and the
                            // fixed row's checkbox is hidden. The row loop below then sends
                            // nothing.
                            activity.showCustomDialog()
                            view!!.findViewById<CheckBox>(R.id.address_cb).visibility = View.GONE
                        }
                        // The size test uses houses before filtering, so a list with one house
                        // that allows invites and one that doesn't still resizes address_ll.
                        // Message 3 is queued ahead of the row messages.
                        if (houses.size > 1) {
                            //设置动态addressLL的LayoutParams参数
                            uiHandler.sendEmptyMessage(3)
                        }
                        // A reload (onHiddenChanged) rebuilds the added rows from scratch.
                        view!!.findViewById<LinearLayout>(R.id.address_ll_add).removeAllViews()
                        // Drops every entry except the fixed row, matching the cleared container.
                        // It also resets the counter, so the next rows get indices 1, 2 and so on.
                        while (addressLayouts.size > 1) addressLayouts.removeAt(addressLayouts.size - 1)
                        currentIndex = 0
                        // Entry 0 relabels the fixed row with message 2, and every later entry
                        // adds a row with message 1. For [A, C], A is set on address_ll and C is
                        // added as row 1.
                        for (i in houseLinks.indices) {
                            val message = Message()
                            message.obj = houseLinks[i].houseDetail?.locationName
                            if (i > 0) {
                                //子div
                                message.what = 1
                                uiHandler.sendMessage(message)
                            } else {
                                //父div
                                message.what = 2
                                uiHandler.sendMessage(message)
                            }
                        }

                        // Queued 200 ms after the row messages, so the submit button is refreshed
                        // once the rows and selectedHouseIds are settled. The as? cast skips the
                        // refresh when the fragment no longer has an activity.
                        uiHandler.postDelayed({
                            (getActivity() as? VisitorInviteActivity)?.updateSubmitButton(1)
                        }, 200)
                    } else {
                        // An empty list gets the same dialog and hidden checkbox as a list in
                        // which no house allows invites.
                        activity.showCustomDialog()
                        view!!.findViewById<CheckBox>(R.id.address_cb).visibility = View.GONE
                    }
                }
            } catch (e: Exception) {
                // Any failure, HTTP or other, goes to ErrorHandler.handle while the fragment still
                // has a context. Otherwise nothing is reported.
                context?.let {
                    if (e is HttpException) {
                        ErrorHandler.handle(it, e)
                    } else {
                        ErrorHandler.handle(it, e)
                    }
                }
            }
        }
    }

    /**
     * Adds nothing to the base teardown. The text subscriptions are scoped through
     * AutoDisposeUtil.scopeProvider(this).
     */
    override fun onDestroyView() {
        super.onDestroyView()

    }

}
