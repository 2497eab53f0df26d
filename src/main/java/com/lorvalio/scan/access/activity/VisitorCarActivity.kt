/*
 * Shows the cars registered to one scene and lets a director of a type "4" scene add and delete
 * them. The scene and the director flag come from the launching intent. loadCars fetches the list
 * and toggles between the list and the empty view; it runs on start, on pull-to-refresh, after any
 * AddCarActivity result and after a delete. confirmDelete asks first, calls the delete endpoint,
 * then reloads on success.
 */
package com.lorvalio.scan.access.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.lorvalio.core.activity.BaseSwipeBackActivity
import com.lorvalio.core.adapter.bind
import com.lorvalio.core.dialog.showConfirmDialog
import com.lorvalio.core.error.ErrorHandler
import com.lorvalio.core.toast.showError
import com.lorvalio.core.toast.showToast
import com.lorvalio.core.util.IntentUtils2
import com.lorvalio.core.util.StatusBarUtils
import com.lorvalio.core.util.CoroutineLauncher
import com.lorvalio.refresh.PullRefreshLayout
import com.lorvalio.refresh.header.RefreshLayoutHeader
import com.lorvalio.scan.access.R
import com.lorvalio.scan.access.api.MemberApi
import com.lorvalio.scan.access.bean.v3.ScenceDetail
import com.lorvalio.scan.access.item.CarItem
import kotlinx.android.synthetic.main.activity_visitor_car.*
import retrofit2.HttpException

class VisitorCarActivity : BaseSwipeBackActivity()  {
    /**
     * The extra must be present; a missing one makes the non-null cast throw on first access.
     */
    private val scenceDetail: ScenceDetail by lazy { intent.getSerializableExtra("scenceDetail") as ScenceDetail }
    /**
     * A missing flag counts as not a director, which hides add and edit.
     */
    private  val isDirector: Boolean by lazy { intent.getBooleanExtra("isDirector",false) }
    // Set when a pull-to-refresh starts, cleared once the car list has loaded
    private var loading: Boolean = false

    @SuppressLint("RestrictedApi")
    override fun initView(savedInstanceState: Bundle?) {
        // Top padding of the status bar height keeps the toolbar below the status bar.
        appBarLayout.setPadding(0, StatusBarUtils.getStatusBarHeight(this), 0, 0)
        toolBarTitle.setText("车辆管理")
        initToolbar(toolBar)
        emptyTextRecord.setText("暂无车辆")
        // This first load runs before the listener exists and leaves loading false, so a pull
        // during it starts a second request.
        loadCars()
        car_pull_refresh.setHeaderView(RefreshLayoutHeader(this))
        car_pull_refresh.setOnRefreshListener(object : PullRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // Pulls made while a refresh request is still running are dropped.
                if (!loading) {
                    loading = true
                    loadCars()
                }
            }
        })
        // Adding and editing cars is offered only for a scene of type "4" opened by a director;
        // otherwise the button stays in its layout state and items are not editable.
        // The editable switch is static on CarItem, so it is set either way, lest an earlier
        // director's list leave it on.
        CarItem.setEditable(scenceDetail.type == "4" && isDirector)
        if(scenceDetail.type=="4"&& isDirector){
            add_btn.visibility = View.VISIBLE
            CarItem.setEditable(true)
        }
        add_btn.setOnClickListener {
            // Request code 1001 is not checked on return; onActivityResult reloads for any result.
            startActivityForResult(
                IntentUtils2.createIntent(
                    this,
                    AddCarActivity::class.java, "scenceDetail" to scenceDetail
                ),
                1001
            )
            overridePendingTransition(
                com.lorvalio.core.R.anim.translation_right_in,
                com.lorvalio.core.R.anim.translation_right_out
            )
        }


    }

    override fun getLayoutId(): Int {
        return R.layout.activity_visitor_car
    }

    private fun loadCars() {
        CoroutineLauncher.launch(this@VisitorCarActivity) {
            try {
                val bean = MemberApi.getCars(scenceDetail.id)
                loading = false
                car_pull_refresh.finishRefresh()
                // A null data field throws here and lands in the catch, which shows the empty view
                // like a failure.
                if (bean.data!!.isNotEmpty()) {
                    noVisitorView.visibility = View.GONE
                    create_history_rv.visibility = View.VISIBLE
                    // The layout manager is replaced on every load, along with the bound items.
                    create_history_rv.layoutManager = LinearLayoutManager(this@VisitorCarActivity)
                    // Each item's delete callback captures its own car's id and routes through
                    // confirmDelete.
                    create_history_rv.bind(bean.data.map { car -> CarItem(car) { confirmDelete(car.id!!) } })
                } else {
                    noVisitorView.visibility = View.VISIBLE
                    create_history_rv.visibility = View.GONE

                }
            } catch (e: Exception) {
                e.printStackTrace()
                // A failed load also ends the refresh, so the spinner stops and later pulls are
                // accepted.
                loading = false
                car_pull_refresh.finishRefresh()
                // After a failed load the list is hidden, even if an earlier load had filled it.
                noVisitorView.visibility = View.VISIBLE
                create_history_rv.visibility = View.GONE
                if (e is HttpException) {
                    ErrorHandler.handle(this@VisitorCarActivity, e)
                } else {
                    ErrorHandler.handle(this@VisitorCarActivity, e)
                }
            }
        }
    }

    /**
     * Any return, including a cancelled AddCarActivity, reloads the list.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        loadCars()
    }

    private fun confirmDelete(id :String){
        CoroutineLauncher.launch(this@VisitorCarActivity) {
            val msgText = getString(R.string.delete_car)
            // Execution waits for the dialog; only a true result goes on to the delete call.
            val result = supportFragmentManager.showConfirmDialog("deleteDialog", msgText)
            if (result) {
                try {

                    val rsp = MemberApi.deleteCar(scenceDetail.id, id)
                    // Only HTTP 200 counts as a successful delete; any other code shows the error
                    // body instead.
                    if (rsp.code() == 200) {
                        this@VisitorCarActivity.showToast("删除成功")
                        // Reloading after the delete makes the server's list replace the shown
                        // items.
                        loadCars()
                    } else {
                        // The list stays as it was when the server refuses the delete.
                        this@VisitorCarActivity.showError(rsp.errorBody())
                    }
                } catch (e: Exception) {
                    // A thrown error is reported but the list is not reloaded, so the car stays
                    // shown.
                    if (e is HttpException) {
                        ErrorHandler.handle(this@VisitorCarActivity, e)
                    } else {
                        ErrorHandler.handle(this@VisitorCarActivity, e)
                    }
                }
            }
        }
    }

}
