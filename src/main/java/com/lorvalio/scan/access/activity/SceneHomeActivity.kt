/*
 * Shows a home screen for one scene, passed in through the launching intent, as a two-column grid
 * of menu tiles. Most tiles open another screen with the same scene attached. The visitor tile
 * first awaits a dialog inside a coroutine. The members tile first loads the scene's house links
 * inside a coroutine and only navigates once it has a house. Every navigation uses the same
 * right-slide transition, applied straight after startActivity.
 */
package com.lorvalio.scan.access.activity

import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.lorvalio.core.activity.BaseSwipeBackActivity
import com.lorvalio.core.error.ErrorHandler
import com.lorvalio.core.adapter.AdapterItem
import com.lorvalio.core.adapter.bind
import com.lorvalio.core.toast.showToast
import com.lorvalio.core.util.IntentUtils2
import com.lorvalio.core.util.StatusBarUtils
import com.lorvalio.core.util.CoroutineLauncher
import com.lorvalio.core.weight.MarqueeTextView
import com.lorvalio.scan.access.R
import com.lorvalio.scan.access.api.MemberApi
import com.lorvalio.scan.access.bean.v3.ScenceDetail
import com.lorvalio.scan.access.dialog.CreateVisitorDialog
import com.lorvalio.scan.access.item.ChangeCommunityMenuItem
import com.lorvalio.scan.access.item.MenuItem
import com.lorvalio.scan.access.item.MenuItem.MenuItemData

class SceneHomeActivity : BaseSwipeBackActivity() {

    /**
     * This is read on first use. It requires the activity to be started with a ScenceDetail extra
     * under the key "scenceDetail", because the cast is unchecked against absence.
     */
    private val scenceDetail by lazy {
        intent.getSerializableExtra("scenceDetail") as ScenceDetail
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_scene_home
    }

    override fun initView(savedInstanceState: Bundle?) {
        // This moves the app bar content down by the status bar height.
        findViewById<AppBarLayout>(R.id.appBarLayout).setPadding(0, StatusBarUtils.getStatusBarHeight(this),0, 0)
        initToolbar(findViewById<Toolbar>(R.id.toolBar))
        initShowSceneFragment()
        // The notice list receives the same scene object under the same key that this screen was
        // given.
        findViewById<ImageView>(R.id.messageBtn).setOnClickListener {
            startActivity(IntentUtils2.createIntent(this, NoticeListActivity::class.java,"scenceDetail" to scenceDetail))
            overridePendingTransition(R.anim.translation_right_in, R.anim.translation_right_out)
        }
    }

    private fun initShowSceneFragment() {
        findViewById<MarqueeTextView>(R.id.scene_title).setText(scenceDetail.name)
        val menuItems = listOf<AdapterItem>(
            ChangeCommunityMenuItem {
                startActivity(IntentUtils2.createIntent(this@SceneHomeActivity, ChangeCommunityActivity::class.java,"scenceDetail" to scenceDetail))
                overridePendingTransition(R.anim.translation_right_in, R.anim.translation_right_out)
            },
            MenuItem(
                MenuItemData(R.drawable.icon_home_qr_code1, "生成访客二维码") {
                    CoroutineLauncher.launch(this@SceneHomeActivity) {
                        // The scene id is passed to the dialog. A null result means no visitor,
                        // and nothing opens.
                        val visitor = CreateVisitorDialog.showVisitorDialog(supportFragmentManager, scenceDetail.id, "createVisitorDialog")
                        if (visitor != null) {
                            // The QR screen shows the scene's address and name too.
                            startActivity(IntentUtils2.createIntent(this@SceneHomeActivity, VisitorQrCodeActivity::class.java, "visitorBean" to visitor, "scenceDetail" to scenceDetail))
                            overridePendingTransition(R.anim.translation_right_in, R.anim.translation_right_out)
                        }
                    }
                }
            ),
            MenuItem(MenuItemData(R.drawable.icon_home_qr_code2, "车辆管理") {
                // This tile only shows a toast and does not navigate.
                showToast("开发中")
            }),
            MenuItem(MenuItemData(R.drawable.icon_home_house, "我的房屋") {
                startActivity(IntentUtils2.createIntent(this@SceneHomeActivity, HouseManageActivity::class.java,"scenceDetail" to scenceDetail) )
                overridePendingTransition(R.anim.translation_right_in, R.anim.translation_right_out)
            }),
            MenuItem(MenuItemData(R.drawable.icon_home_family, "人员管理"){
                // MemberManageActivity shows the members of one house: the scene's first house.
                CoroutineLauncher.launch(this@SceneHomeActivity) {
                    // A thrown exception is passed to ErrorHandler and ends the coroutine. A null
                    // data list or an empty list ends it with a toast instead.
                    val house = try {
                        MemberApi.getHouseLinks(scenceDetail.id).data?.firstOrNull()
                    } catch (e: Exception) {
                        ErrorHandler.handle(this@SceneHomeActivity, e)
                        return@launch
                    } ?: return@launch showToast("暂无房屋")
                    // Null house fields are sent as empty strings, so these three extras always
                    // hold a String.
                    startActivity(IntentUtils2.createIntent(this@SceneHomeActivity, MemberManageActivity::class.java,"scenceDetail" to scenceDetail,
                        "housId" to (house.houseId ?: ""), "houseName" to (house.houseDetail?.locationName ?: ""), "type" to (house.type ?: "")))
                    overridePendingTransition(R.anim.translation_right_in, R.anim.translation_right_out)
                }
            })
        )
        // With the five items built above, the grid lays out one full-width change-community row,
        // then two rows of two tiles.
        findViewById<RecyclerView>(R.id.menuRecyclerView).layoutManager = GridLayoutManager(this, 2).apply {
            // The first item spans the full row, the rest take one column each
            spanSizeLookup = object :GridLayoutManager.SpanSizeLookup(){
                override fun getSpanSize(position: Int): Int {
                    return if (position == 0) 2 else 1
                }
            }
        }
        // The list order sets the grid position, so the change-community item must stay first for
        // the span rule to apply to it.
        findViewById<RecyclerView>(R.id.menuRecyclerView).bind(menuItems)
    }
}
