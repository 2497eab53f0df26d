/*
 * Shows the members of one house within a scene and lets the user add, edit and delete them. The
 * launching Intent supplies the scene, house and flags, read lazily on first use. initView wires
 * the toolbar, the add button and the optional scan entry, then starts a refresh 200 ms later.
 * Pull-to-refresh, returns from AddNewMembersActivity and successful deletes all funnel into
 * loadMembers, which fetches the list and rebinds the RecyclerView with MemberItem rows. Camera
 * permission uses request code 1 in both the request and onRequestPermissionsResult.
 */
package com.lorvalio.scan.access.activity

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lorvalio.core.activity.BaseSwipeBackActivity
import com.lorvalio.core.adapter.bind
import com.lorvalio.core.dialog.showConfirmDialog
import com.lorvalio.core.error.ErrorHandler
import com.lorvalio.core.http.bean.BaseBean
import com.lorvalio.core.toast.showError
import com.lorvalio.core.toast.showToast
import com.lorvalio.core.util.StatusBarUtils
import com.lorvalio.core.util.AutoDisposeUtil
import com.lorvalio.core.util.CoroutineLauncher
import com.lorvalio.core.util.startActivity
import com.lorvalio.core.util.startActivityForResult
import com.lorvalio.core.weight.MarqueeTextView
import com.lorvalio.refresh.PullRefreshLayout
import com.lorvalio.refresh.header.RefreshLayoutHeader
import com.lorvalio.scan.access.R
import com.lorvalio.scan.access.api.MemberApi
import com.lorvalio.scan.access.bean.v3.HouseMemberBean
import com.lorvalio.scan.access.bean.v3.ScenceDetail
import com.lorvalio.scan.access.item.MemberItem
import retrofit2.HttpException

class MemberManageActivity : BaseSwipeBackActivity() {


    /**
     * Each extra is read only on first access, so every key must be in the launching Intent; the
     * non-null casts throw if an extra is missing.
     */
    private val scenceDetail by lazy { intent.getSerializableExtra("scenceDetail") as ScenceDetail }
    private val houseId by lazy { intent.getSerializableExtra("housId") as String }
    private val isDirector by lazy { intent.getBooleanExtra("isDirector", false) }
    private val houseName by lazy { intent.getSerializableExtra("houseName") as String }
    private val type by lazy { intent.getSerializableExtra("type") as String }
    /**
     * Replaced by the list from each non-empty load in loadMembers.
     */
    private var memberList:ArrayList<HouseMemberBean> = arrayListOf()
    /**
     * Shared by the add and edit launches, so onActivityResult cannot tell them apart and reloads
     * after either.
     */
    private val addMemberRequestCode = 1

    override fun getLayoutId(): Int = R.layout.activity_member_manage


    @SuppressLint("SetTextI18n")
    override fun initView(savedInstanceState: Bundle?) {

        // Top padding equal to the status bar height keeps the toolbar below the status bar.
        findViewById<View>(R.id.appBarLayout).setPadding(0, StatusBarUtils.getStatusBarHeight(this), 0, 0)

        findViewById<MarqueeTextView>(R.id.toolBarTitle).text = "成员管理"

        initToolbar(findViewById<Toolbar>(R.id.toolBar))

        // The click subscription is tied to this activity's scope provider. Passing a null
        // houseMemberBean opens AddNewMembersActivity with no existing member, unlike the per-row
        // edit launch.
        AutoDisposeUtil.clicks(findViewById<LinearLayout>(R.id.add_member_btn), AutoDisposeUtil.scopeProvider(this)).subscribe{
            startActivityForResult<AddNewMembersActivity>(addMemberRequestCode,
                "scenceDetail" to scenceDetail,
                "houseId" to houseId,
                "type" to type,
                "houseMemberBean" to null
            )
        }
        // Only scene types "3" and "4" change the button label; other types keep the layout's
        // text.
        if(scenceDetail.type == "3" || scenceDetail.type == "4"){
            findViewById<TextView>(R.id.add_member_tv_btn).text = "添加成员"
        }

        // The scan entry is shown only when the Intent type is "4" and the scene type is "3";
        // otherwise it keeps its layout visibility.
        if(type == "4" && scenceDetail.type == "3"){
            findViewById<LinearLayout>(R.id.member_manage_ll_scan).visibility = View.VISIBLE
            findViewById<TextView>(R.id.member_manage_tv_scan).setOnClickListener {
                // Permission is checked on every click; if it is not granted, request code 1 is
                // used, and onRequestPermissionsResult starts the scan once access is granted.
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.CAMERA)!=PackageManager.PERMISSION_GRANTED){
                    ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA),1)
                }else{
                    startCapture()
                }
            }
        }
        // Configured before any MemberItem rows are built in loadMembers, with the scene and the
        // director flag.
        MemberItem.bind(resources,scenceDetail,isDirector,this)

        findViewById<TextView>(R.id.member_house_name).text = houseName
        findViewById<TextView>(R.id.member_community_name).text = scenceDetail.address
        findViewById<PullRefreshLayout>(R.id.pull_refresh).setHeaderView(RefreshLayoutHeader(this))
        findViewById<PullRefreshLayout>(R.id.pull_refresh).setLoadMoreEnable(false)
        findViewById<PullRefreshLayout>(R.id.pull_refresh).setOnRefreshListener(RefreshListener())
        // The first load goes through autoRefresh and therefore RefreshListener, so it follows the
        // same path as a manual pull.
        findViewById<PullRefreshLayout>(R.id.pull_refresh).postDelayed({ findViewById<PullRefreshLayout>(R.id.pull_refresh).autoRefresh() }, 200)

    }

    private fun startCapture() {
        // CodeScanActivity scans and then opens ConfirmLoginActivity with this scene and the code.
        startActivity<CodeScanActivity>("scenceDetail" to scenceDetail)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Runs for any resultCode, including a cancelled return, so the list is always refetched.
        if (requestCode == addMemberRequestCode) loadMembers()

    }

    private inner class RefreshListener : PullRefreshLayout.OnRefreshListener {
        override fun onRefresh() {
            // loadMembers launches its own coroutine, so this launch only wraps the call.
            CoroutineLauncher.launch(this@MemberManageActivity) { loadMembers() }
        }
    }

    private fun loadMembers() {
        CoroutineLauncher.launch(this@MemberManageActivity) {
            try {
                // If data is null, neither branch below runs and the views keep their previous
                // state, but the refresh is still finished further down.
                val response : BaseBean<List<HouseMemberBean>> = MemberApi.getHouseMembers(scenceDetail.id,houseId)
                response.data?.let {
                    if (it.isNotEmpty()){
                        findViewById<RecyclerView>(R.id.member_list).visibility = View.VISIBLE
                        findViewById<ConstraintLayout>(R.id.emptyView).visibility = View.GONE
                        memberList = it as ArrayList<HouseMemberBean>
                        // The layout manager and adapter are recreated on every load rather than
                        // updated.
                        findViewById<RecyclerView>(R.id.member_list).layoutManager = LinearLayoutManager(this@MemberManageActivity)
                        findViewById<RecyclerView>(R.id.member_list).bind(it.map { item ->
                            MemberItem(item, {
                                // A callback value of 1 deletes the row's member; any other value
                                // opens AddNewMembersActivity to edit that item.
                                if (it == 1) {
                                    deleteMember(item)
                                } else {
                                    startActivityForResult<AddNewMembersActivity>(addMemberRequestCode,
                                        "scenceDetail" to scenceDetail,
                                        "houseId" to houseId,
                                        "type" to type,
                                        "houseMemberBean" to item
                                    )
                                }
                            })
                        })
                    }else {
                        findViewById<RecyclerView>(R.id.member_list).visibility = View.GONE
                        findViewById<ConstraintLayout>(R.id.emptyView).visibility = View.VISIBLE
                    }

                }
            }catch (e:Exception){
                // Only the empty view is changed on failure; the list's visibility is left as it
                // was.
                findViewById<ConstraintLayout>(R.id.emptyView).visibility = View.VISIBLE

                if (e is HttpException){
                    ErrorHandler.handle(this@MemberManageActivity,e)
                }else{
                    ErrorHandler.handle(this@MemberManageActivity,e)
                }

            }
            // Reached after success, null data or a caught exception, so the refresh indicator is
            // always stopped.
            findViewById<PullRefreshLayout>(R.id.pull_refresh).finishRefresh()
        }
    }

    private fun deleteMember(member:HouseMemberBean) {
        CoroutineLauncher.launch(this@MemberManageActivity) {
            // The dialog's boolean result gates the delete; on a negative answer nothing further
            // happens.
            if (supportFragmentManager.showConfirmDialog("deleteDialog",getString(R.string.delete_family_hint))){
                try {
                    // A null member id throws here and is handled by the catch below like a
                    // network error.
                    val deleteResponse = MemberApi.deleteMember(scenceDetail.id,member.id!!)
                    // Only status 200 counts as success; any other code is passed to showError
                    // with the error body.
                    if (deleteResponse.code() == 200) {
                        showToast("删除成功")
                        // Reloads so the removed member disappears from the list.
                        loadMembers()
                    } else {
                        showError(deleteResponse.errorBody())
                    }
                }catch (e:Exception){
                    if (e is HttpException){
                        ErrorHandler.handle(this@MemberManageActivity,e)
                    }else{
                        ErrorHandler.handle(this@MemberManageActivity,e)
                    }
                }
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when(requestCode){
            // grantResults can be empty if the request was interrupted, so its size is checked
            // before reading the first entry.
            1->
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                //同意了请求 打开扫码
                startCapture()
            }else{
                // 拒绝了权限
                Toast.makeText(this,"你拒绝了权限申请，可能无法打开相机扫码哟！",Toast.LENGTH_SHORT).show()
            }
        }
    }
}
