/*
 * Collects the fields for binding a member to a house in one scene and posts them through
 * MemberApi.bindMember. Each input widget writes straight into a single BindMemberPostBean as the
 * user edits it. The house spinner fills houseId once the house list has loaded. The confirm
 * button validates that bean and sends it as JSON. The "scenceId" argument is needed both to load
 * houses and to submit, and network failures go to ErrorHandler.
 */
package com.lorvalio.scan.access.dialog

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.BaseDialogFragment
import com.lorvalio.core.rx.checkedChanges
import com.lorvalio.core.rx.RxTextView
import com.lorvalio.core.dialog.DatePickerDialogs
import com.lorvalio.core.error.ErrorHandler
import com.lorvalio.core.toast.ToastUtils
import com.lorvalio.core.util.AutoDisposeUtil
import com.lorvalio.core.util.CoroutineLauncher
import com.lorvalio.core.util.DateUtil
import com.lorvalio.core.util.JsonUtils2
import com.lorvalio.core.util.PlateNumberValidator
import com.lorvalio.core.util.RequestBodies
import com.lorvalio.scan.access.R
import com.lorvalio.scan.access.activity.HouseItem
import com.lorvalio.scan.access.adapter.HouseLabelProvider
import com.lorvalio.scan.access.adapter.OptionAdapter
import com.lorvalio.scan.access.api.MemberApi
import com.lorvalio.scan.access.bean.post.BindMemberPostBean
import com.lorvalio.scan.access.bean.v3.HouseLinkInfo
import retrofit2.HttpException

class BindMemberDialog : BaseDialogFragment() {

    /**
     * Written by every listener below and by HouseSelectListener, and it is the only state submit
     * reads. Any new input must write into it to be sent.
     */
    private val postBean = BindMemberPostBean()

    // Invoked after the member was bound (HTTP 200)
    var successListener: (() -> Unit)? = null

    // Day range handed to the expiry date picker; depends on the selected role
    private var validDays = 365

    /**
     * The house list request starts first and fills the house spinner later, after the other views
     * are already wired.
     */
    override fun initViewCreated(savedInstanceState: Bundle?) {
        super.initViewCreated(savedInstanceState)
        val scenceId = arguments?.getString("scenceId")
        if (scenceId != null) {
            loadHouses(scenceId)
        }

        // Cancel closes the dialog before calling cancelListener; successListener is never called
        // on this path.
        AutoDisposeUtil.clicks(
            requireView().findViewById<TextView>(R.id.cancel_btn),
            AutoDisposeUtil.scopeProvider(this@BindMemberDialog)
        ).subscribe {
            dismiss()
            cancelListener?.invoke()
        }
        AutoDisposeUtil.clicks(
            requireView().findViewById<TextView>(R.id.confirm_btn),
            AutoDisposeUtil.scopeProvider(this@BindMemberDialog)
        ).subscribe {
            // scenceId is read once when the view is created; if that argument was missing,
            // confirm does nothing.
            if (scenceId != null) {
                submit(scenceId)
            }
        }

        // The label order must match the positions handled in onItemSelected below, so reordering
        // this list changes which type each label sends. Until a selection callback arrives,
        // validDays stays 365 and postBean.type keeps the bean's own value.
        requireView().findViewById<Spinner>(R.id.role_spinner).adapter = OptionAdapter(listOf("家庭成员", "租客", "临时人员").map { RoleItem(it) })
        requireView().findViewById<Spinner>(R.id.role_spinner).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Position 0 allows 3650 days, position 1 allows 365 * 5 = 1825 days and position 2
                // allows 365 days; each writes postBean.type.
                when (position) {
                    0 -> {
                        postBean.type = "3"
                        validDays = 3650
                    }
                    1 -> {
                        postBean.type = "2"
                        validDays = 365 * 5
                    }
                    2 -> {
                        // "5": any type outside 1-4 is shown as 临时人员 (MemberItem.roleName).
                        postBean.type = "5"
                        validDays = 365
                    }
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        requireView().findViewById<SwitchCompat>(R.id.is_visitor).checkedChanges()
            .`as`(AutoDisposeUtil.scopeProvider(this@BindMemberDialog))
            .subscribe {
                // The flag is stored as the text "1" or "0" rather than a boolean.
                postBean.enableInviteVisitor = if (it) {
                    "1"
                } else {
                    "0"
                }
            }

        // Each change overwrites the field with the full current text, untrimmed, so the bean
        // mirrors the input exactly.
        RxTextView.textChanges(requireView().findViewById<EditText>(R.id.phone_input))
            .`as`(AutoDisposeUtil.scopeProvider(this@BindMemberDialog))
            .subscribe { postBean.phone = it.toString() }

        RxTextView.textChanges(requireView().findViewById<EditText>(R.id.name_input))
            .`as`(AutoDisposeUtil.scopeProvider(this@BindMemberDialog))
            .subscribe { postBean.name = it.toString() }

        RxTextView.textChanges(requireView().findViewById<EditText>(R.id.card_no_input))
            .`as`(AutoDisposeUtil.scopeProvider(this@BindMemberDialog))
            .subscribe { postBean.cardNo = it.toString() }

        // The picker is awaited inside a coroutine, with validDays from the role spinner as its
        // day range. A date picked before changing the role is not rechecked against the new
        // range.
        AutoDisposeUtil.clicks(
            requireView().findViewById<TextView>(R.id.over_time_input),
            AutoDisposeUtil.scopeProvider(this@BindMemberDialog)
        ).subscribe {
            CoroutineLauncher.launch(this@BindMemberDialog) {
                val timeStamp = DatePickerDialogs.pickDate(childFragmentManager, 31, validDays, "datePickerDialog")
                // Only a positive timestamp is formatted and kept; otherwise both the label and
                // postBean.overTime keep their previous values.
                if (timeStamp > 0) {
                    val time = DateUtil.format(timeStamp)
                    requireView().findViewById<TextView>(R.id.over_time_input).text = time
                    postBean.overTime = time
                }
            }
        }
    }

    /**
     * Checks run in the order phone, name, ID card, expiry, and the first failure shows one toast
     * and returns. For example, a valid phone with an empty name stops at the name check and never
     * reaches the date check.
     */
    private fun submit(scenceId: String) {
        if (!PlateNumberValidator.isValidPhone(postBean.phone)) {
            context?.let { ToastUtils.showToast(it, "手机号不合法") }
            return
        }
        if (!PlateNumberValidator.isValidName(postBean.name)) {
            context?.let { ToastUtils.showToast(it, "姓名不合法") }
            return
        }
        // The ID card is optional. A blank value skips validation and is sent as is.
        if (postBean.cardNo.isNotBlank() && !PlateNumberValidator.isValidIdCard(postBean.cardNo)) {
            context?.let { ToastUtils.showToast(it, "身份证号码不合法") }
            return
        }
        // overTime is set only by the date picker, so an empty value blocks submission.
        if (postBean.overTime.isEmpty()) {
            context?.let { ToastUtils.showToast(it, "请设置过期时间") }
            return
        }
        // houseId is not validated here. It holds whatever the house spinner last selected, or the
        // bean's own value if the list never loaded.
        CoroutineLauncher.launch(this@BindMemberDialog) {
            try {
                val response = MemberApi.bindMember(
                    scenceId, RequestBodies.toRequestBody(
                        JsonUtils2.json().stringify(
                            BindMemberPostBean.serializer(),
                            postBean
                        )
                    )
                )
                // 200 confirms, closes and reports; other codes show the error body.
                if (response.code() == 200) {
                    context?.let { ToastUtils.showSuccess(it, "添加成功") }
                    dismiss()
                    successListener?.invoke()
                } else {
                    // Other status codes keep the dialog open so the user can correct the input
                    // and confirm again.
                    context?.let { ToastUtils.showError(it, response.errorBody()) }
                }
            } catch (e: Exception) {
                if (e is HttpException) {
                    context?.let { ErrorHandler.handle(it, e) }
                } else {
                    context?.let { ErrorHandler.handle(it, e) }
                }
            }
        }
    }

    private fun loadHouses(scenceId: String) {
        CoroutineLauncher.launch(this@BindMemberDialog) {
            try {
                val result = MemberApi.getHouseLinks(
                    scenceId,
                    listOf("1", "2")
                )
                val houses = result.data
                // A null data list leaves the house spinner empty and postBean.houseId unchanged.
                if (houses != null) {
                    requireView().findViewById<Spinner>(R.id.house_spinner).adapter = OptionAdapter(houses.map { HouseItem(it) })
                    requireView().findViewById<Spinner>(R.id.house_spinner).onItemSelectedListener = HouseSelectListener(houses, this@BindMemberDialog)
                    // A house given by the caller ("houseId") is preselected.
                    val given = houses.indexOfFirst { it.houseId == arguments?.getString("houseId") }
                    // indexOfFirst returns -1 when no house matches the argument, so the spinner
                    // keeps its default selection.
                    if (given >= 0) requireView().findViewById<Spinner>(R.id.house_spinner).setSelection(given)
                }
            } catch (e: Exception) {
                if (e is HttpException) {
                    context?.let { ErrorHandler.handle(it, e) }
                } else {
                    context?.let { ErrorHandler.handle(it, e) }
                }
            }
        }
    }

    override fun getLayoutRes() = R.layout.dialog_bind_member

    /**
     * A nested class, not inner, so it takes the dialog explicitly to reach postBean. The list
     * must be the one given to the adapter, because the spinner position indexes it directly.
     */
    class HouseSelectListener(private val list: List<HouseLinkInfo>, private val dialog: BindMemberDialog) : AdapterView.OnItemSelectedListener {
        override fun onNothingSelected(parent: AdapterView<*>?) {
        }

        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            dialog.postBean.houseId = list[position].houseId
        }

    }

    /**
     * Wraps a role label so the role spinner can reuse OptionAdapter, which takes
     * HouseLabelProvider items.
     */
    class RoleItem(private val name: String) : HouseLabelProvider {
        override fun getLabel() = name
    }
}
