package com.lorvalio.scan.access.activity

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.AdapterView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.BaseDialogFragment
import com.lorvalio.core.activity.BaseSwipeBackActivity
import com.lorvalio.core.util.CoroutineLauncher
import com.lorvalio.core.util.StatusBarUtils
import com.lorvalio.core.weight.MarqueeTextView
import com.lorvalio.scan.access.R
import com.lorvalio.scan.access.adapter.HouseLabelProvider
import com.lorvalio.scan.access.bean.v3.HouseLinkInfo
import com.lorvalio.scan.access.bean.v3.HouseMemberBean
import com.lorvalio.scan.access.bean.v3.ScenceDetail
import com.lorvalio.scan.access.dialog.BindMemberDialog
import com.lorvalio.scan.access.dialog.ModifyMemberDialog

/**
 * Adds a member to a house (BindMemberDialog's form) or edits one (ModifyMemberDialog's form, when the
 * "houseMemberBean" extra is given). The house comes from the "houseId" extra and is shown, fixed, in the
 * address spinner; the form opens once the houses have loaded. A saved form ends the screen with RESULT_OK.
 */
class AddNewMembersActivity : BaseSwipeBackActivity() {

    /**
     * Must be a ScenceDetail; otherwise the cast throws on first read.
     */
    private val scenceDetail by lazy { intent.getSerializableExtra("scenceDetail") as ScenceDetail }
    /**
     * A missing extra or another type gives null, which means add mode.
     */
    private val member by lazy { intent.getSerializableExtra("houseMemberBean") as? HouseMemberBean }

    /** The house the member belongs to; null when the caller leaves the choice to the form. */
    val houseId: String? by lazy { intent.getStringExtra("houseId") }

    /** The house selected in the address spinner. */
    var selectedHouse: HouseLinkInfo? = null

    /** Message 1: the houses are loaded, open the form. */
    val handler = Handler(Looper.getMainLooper()) { msg ->
        if (msg.what == 1) showForm()
        // Returning true marks every message handled, so the Handler's own handleMessage is never
        // called.
        true
    }

    override fun getLayoutId(): Int = R.layout.activity_add_new_members

    override fun initView(savedInstanceState: Bundle?) {
        findViewById<View>(R.id.appBarLayout).setPadding(0, StatusBarUtils.getStatusBarHeight(this), 0, 0)
        findViewById<MarqueeTextView>(R.id.toolBarTitle).text =
            getString(if (member == null) R.string.houses_add_members_title else R.string.houses_edit_member_title)
        initToolbar(findViewById<Toolbar>(R.id.toolBar))
        CoroutineLauncher.launch(this) { loadAddresses(scenceDetail.id) }
    }

    private fun showForm() {
        // A form already shown, such as one restored after recreation, blocks a second.
        if (supportFragmentManager.findFragmentByTag(FORM_TAG) != null) return
        // A local copy, so the edited member is non-null in the else branch.
        val edited = member
        val form: BaseDialogFragment = if (edited == null) {
            BindMemberDialog().apply {
                arguments = Bundle().apply {
                    putString("scenceId", scenceDetail.id)
                    // The spinner's choice wins over the extra; with neither, the form gets null.
                    putString("houseId", selectedHouse?.houseId ?: houseId)
                }
                successListener = { saved() }
            }
        } else {
            ModifyMemberDialog().apply {
                arguments = Bundle().apply {
                    putString("scenceId", scenceDetail.id)
                    putSerializable("houseMemberBean", edited)
                }
                successListener = { saved() }
            }
        }
        // Cancelling the form closes the screen with no result set, so the caller sees
        // RESULT_CANCELED.
        form.cancelListener = { closePage() }
        form.show(supportFragmentManager, FORM_TAG)
    }

    private fun saved() {
        setResult(RESULT_OK)
        closePage()
    }

    private companion object {
        const val FORM_TAG = "memberForm"
    }
}

/** A house of the scene as a spinner option, labelled with its location name. */
class HouseItem(info: HouseLinkInfo) : HouseLabelProvider {
    /**
     * The !! throws if houseDetail or locationName is null. This happens inside the loaders' try, so the generic
     * handler reports it and the house spinner gets no adapter.
     */
    private val name = info.houseDetail?.locationName!!
    /**
     * The label is fixed when the item is built.
     */
    override fun getLabel() = name
}

/** Keeps the activity's selected house in step with the address spinner (positions index [list]). */
class HouseSelectedListener(private val list: List<HouseLinkInfo>, private val activity: AddNewMembersActivity) :
    AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Positions must line up with list. A spinner adapter with other items, or another order,
        // picks the wrong house or throws.
        activity.selectedHouse = list[position]
    }

    /**
     * The previous selection is kept.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) {
    }
}
