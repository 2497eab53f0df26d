/*
 * Lets the user pick a scene from a fetched list, or automatically as the one nearest the device,
 * and returns it to the caller as the "scenceBack" extra with result code 2. Scenes come from
 * MemberApi in a coroutine, and device fixes come through a LocationListener. Each source stores
 * its value in a field and then calls updateNearestScene, so the nearest scene is known once both
 * have arrived, in either order. Locating starts once fine-location permission is granted, either
 * at startup or in the permission callback, or when LocationHelper reports that services are on.
 */
package com.lorvalio.scan.access.activity

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.baidu.location.BDLocation
import com.google.gson.Gson
import com.lorvalio.core.activity.BaseSwipeBackActivity
import com.lorvalio.core.adapter.AdapterUtils
import com.lorvalio.core.adapter.ItemManager
import com.lorvalio.core.adapter.ItemManagerFactory
import com.lorvalio.core.error.ErrorHandler
import com.lorvalio.core.toast.ToastUtils
import com.lorvalio.core.util.CoroutineLauncher
import com.lorvalio.core.util.StatusBarUtils
import com.lorvalio.core.weight.MarqueeTextView
import com.lorvalio.refresh.PullRefreshLayout
import com.lorvalio.refresh.header.RefreshLayoutHeader
import com.lorvalio.scan.access.R
import com.lorvalio.scan.access.api.MemberApi
import com.lorvalio.scan.access.bean.v3.ScenceDetail
import com.lorvalio.scan.access.item.ScenceItem
import com.lorvalio.scan.access.location.LocationListener
import com.lorvalio.scan.access.receiver.LocationCallback
import com.lorvalio.scan.access.receiver.LocationHelper
// One starter for locating: utils.LocationHelper (aliased, receiver.LocationHelper is the switch watcher).
import com.lorvalio.scan.access.utils.LocationHelper as LocationUtils
import com.lorvalio.scan.access.utils.ShareUtils
import com.lorvalio.scan.access.utils.UserSession
import java.math.BigDecimal
import retrofit2.HttpException

class ChangeCommunityActivity : BaseSwipeBackActivity(), LocationCallback {

    /**
     * Stays null until a fetch returns a non-empty list; while null, confirmSelection refuses the
     * automatic choice.
     */
    private var scenes: ArrayList<ScenceDetail>? = null
    private var locationHelper: LocationHelper? = null
    /**
     * Written only by updateNearestScene, together with nearestDistance; this is the scene
     * returned when the automatic option is confirmed.
     */
    private var nearestScene: ScenceDetail? = null
    private var nearestDistance: Float = 0f
    private val resultCode = 2
    /**
     * Built on first access through itemManager. The RecyclerView gets its layout manager and
     * AdapterUtils setup before ItemManagerFactory wraps the same view.
     */
    private val itemManagerLazy = lazy {
        findViewById<RecyclerView>(R.id.remote_community_list).apply {
            layoutManager = LinearLayoutManager(this@ChangeCommunityActivity)
            AdapterUtils.init(this)
        }

        findViewById<RecyclerView>(R.id.remote_community_list).run {
            ItemManagerFactory.create(this)
        }
    }

    companion object {
        private const val MSG_DISPLAY_INFO = 1
    }

    override fun getLayoutId(): Int = R.layout.activity_remote_open

    @SuppressLint("SetTextI18n")
    override fun initView(savedInstanceState: Bundle?) {
        findViewById<View>(R.id.appBarLayout)
            .setPadding(0, StatusBarUtils.getStatusBarHeight(this), 0, 0)

        val toolBar = findViewById<Toolbar>(R.id.toolBar)

        initToolbar(toolBar)

        val toolBarTitle = findViewById<MarqueeTextView>(R.id.toolBarTitle)

        toolBarTitle.text = "切换场景"

        // The helper calls back into startLocating with the switch state; it is unregistered in
        // onDestroy.
        locationHelper = LocationHelper(this@ChangeCommunityActivity, this)

        val header = RefreshLayoutHeader(this)

        findViewById<PullRefreshLayout>(R.id.pull_refresh).setHeaderView(header)
        findViewById<PullRefreshLayout>(R.id.pull_refresh).setOnRefreshListener(object : PullRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                fetchScenes()
            }
        })

        findViewById<CheckBox>(R.id.autom_cb).setOnClickListener { confirmSelection() }
        findViewById<LinearLayout>(R.id.ll_auto_location).setOnClickListener { confirmSelection() }

        // The key is the user's phone plus a suffix; with no user, Kotlin string concatenation
        // gives the key "nullauto_location".
        findViewById<CheckBox>(R.id.autom_cb).isChecked =
            ShareUtils.getBoolean(this@ChangeCommunityActivity,
                UserSession.getUser()?.phone + "auto_location")

        ScenceItem.initialize(this@ChangeCommunityActivity)

        // Runs off the UI path, so it only stores the fix and posts a message; the handler then
        // recomputes the nearest scene.
        locationListener = object : LocationListener() {
            override fun onReceiveLocation(location: BDLocation) {
                this@ChangeCommunityActivity.location = location
                handler.sendEmptyMessage(MSG_DISPLAY_INFO)
            }
        }
        // Request code 200 is matched in onRequestPermissionsResult, which starts locating once
        // permission is granted. fetchScenes below runs either way.
        if (ContextCompat.checkSelfPermission(this@ChangeCommunityActivity,
                Manifest.permission.ACCESS_FINE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this@ChangeCommunityActivity,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                200)
        } else {
            val locationUtils = LocationUtils()

            locationUtils.startLocating(this@ChangeCommunityActivity, locationListener!!)
        }
        fetchScenes()
    }

    private var locationListener: LocationListener? = null

    /**
     * Shared by the checkbox and its row. It unchecks the box and stops when scenes or a fix is
     * missing, because nearestScene needs both. Otherwise it persists auto-location as true and
     * returns nearestScene.
     */
    private fun confirmSelection() {
        if (scenes == null) {
            findViewById<CheckBox>(R.id.autom_cb).isChecked = false
            ToastUtils.showToast(this@ChangeCommunityActivity, "无法获取场景信息，请检查网络")
            return
        }
        if (location == null) {
            findViewById<CheckBox>(R.id.autom_cb).isChecked = false
            ToastUtils.showToast(this@ChangeCommunityActivity, "无法获取位置信息，请开启定位")
            return
        }
        ShareUtils.setAutoLocation(true,
            this@ChangeCommunityActivity,
            UserSession.getUser()?.phone + "auto_location")
        val intent = Intent()
        intent.putExtra("scenceBack", nearestScene)
        setResult(resultCode, intent)
        closePage()
    }
    /**
     * Locating begins only when the helper reports that location services are switched on.
     */
    override fun startLocating(locationEnabled: Boolean) {
        if (locationEnabled) {
            val locationUtils = LocationUtils()

            locationUtils.startLocating(this@ChangeCommunityActivity, locationListener!!)
        }
    }

    /**
     * Created while the activity is built, so with no explicit Looper it handles messages on that
     * thread's queue.
     */
    private val handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == MSG_DISPLAY_INFO) {
                // 刷新UI
                updateNearestScene()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        locationHelper?.unregister()
    }

    private var location: BDLocation? = null
    /**
     * Runs after every fix and every successful fetch. Index 0 seeds the minimum, and later scenes
     * replace it only when strictly closer, so ties keep the earlier one. For example, distances
     * [120, 80, 80] select index 1. The card title follows each replacement.
     */
    private fun updateNearestScene() {
        scenes?.apply {
            location?.run {
                for (i in this@apply.indices) {
                    if (i == 0) {
                        nearestDistance = distanceTo(this@apply[i].latitude, this@apply[i].longitude)
                        nearestScene = this@apply[i]
                        findViewById<MarqueeTextView>(R.id.card_title).text = this@apply[i].name
                    } else {
                        val distance = distanceTo(this@apply[i].latitude, this@apply[i].longitude)
                        if (distance < nearestDistance) {
                            findViewById<MarqueeTextView>(R.id.card_title).text = this@apply[i].name

                            nearestDistance =
                                distanceTo(this@apply[i].latitude, this@apply[i].longitude)
                            nearestScene = this@apply[i]
                        }
                    }
                }
            }
        }
    }

    /**
     * Flat approximation: the longitude difference is scaled by the cosine of the mean latitude,
     * both differences are multiplied by π and the constant and then divided by 180, and the
     * hypotenuse is rounded half-up to two decimals. Identical coordinates give 0.00. With no fix,
     * or a blank coordinate, it returns the fixed fallback instead.
     */
    private fun distanceTo(latitude: String?, longitude: String?): Float {
        return location?.run {
            if (!TextUtils.isEmpty(latitude) && !TextUtils.isEmpty(longitude)) {
                val x = (longitude!!.toDouble() - this.longitude) * Math.PI * 6370996.81 * Math.cos(
                    (this.latitude + latitude!!.toDouble()) / 2.0 * Math.PI / 180.0)
                val y = (latitude.toDouble() - this.latitude) * Math.PI * 6370996.81
                BigDecimal(Math.hypot(x / 180, y / 180)).setScale(2,
                    BigDecimal.ROUND_HALF_UP).toFloat()
            } else 6370996.0f
        } ?: 6370996.0f
    }

    /**
     * Outcomes: a non-empty list replaces scenes and rebuilds the rows; an empty list clears the
     * rows and shows the empty view but keeps the old scenes; null data changes nothing; an
     * exception clears the rows and shows the empty view. The refresh spinner is stopped after
     * each of these.
     */
    private fun fetchScenes() {
        CoroutineLauncher.launch(this@ChangeCommunityActivity) {
            try {
                val result = MemberApi.getScenceList()

                val fetchedScenes = result.data
                fetchedScenes?.run {

                    if (isNotEmpty()) {
                        scenes = fetchedScenes as ArrayList<ScenceDetail>
                        // Recomputes here because a location fix may already have arrived before
                        // the list did.
                        updateNearestScene()
                        val emptyView = findViewById<ConstraintLayout>(R.id.emptyView)
                        emptyView.visibility = View.GONE

                        val items = this.map {
                            // A manual pick saves the scene as JSON under the user's community key
                            // and turns auto-location off before returning it, which is the
                            // reverse of confirmSelection.
                            ScenceItem(it) { scene ->
                                val jsonData = Gson().toJson(scene)

                                ShareUtils.setCommunity(jsonData,
                                    this@ChangeCommunityActivity,
                                    UserSession.getUser()?.phone + "community")
                                ShareUtils.setAutoLocation(false,
                                    this@ChangeCommunityActivity,
                                    UserSession.getUser()?.phone + "auto_location")
                                val intent = Intent()

                                intent.putExtra("scenceBack", scene)
                                setResult(resultCode, intent)
                                closePage()
                            }
                        }
                        itemManager.updateItems(items)
                    } else {
                        itemManager.clear()
                        val emptyView = findViewById<ConstraintLayout>(R.id.emptyView)
                        emptyView.visibility = View.VISIBLE
                    }
                }
            } catch (e: Exception) {
                itemManager.clear()
                val emptyView = findViewById<ConstraintLayout>(R.id.emptyView)
                emptyView.visibility = View.VISIBLE
                if (e is HttpException) {
                    ErrorHandler.handle(this@ChangeCommunityActivity, e)
                } else {
                    ErrorHandler.handle(this@ChangeCommunityActivity, e)
                }
            }
            // Runs after both the success and failure paths, so a pull-to-refresh never stays
            // spinning.
            findViewById<PullRefreshLayout>(R.id.pull_refresh).finishRefresh()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<out String>,
                                            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the request made in initView is handled; an empty grantResults counts as a denial.
        if (requestCode == 200) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) { //是否授予权限
                val locationUtils = LocationUtils()

                locationUtils.startLocating(this@ChangeCommunityActivity, locationListener!!)
            } else {
                Toast.makeText(this@ChangeCommunityActivity, "未开启定位权限,请手动到设置去开启权限", Toast.LENGTH_LONG)
                    .show()
            }
        }
    }

    /**
     * Reading this property is what first builds the adapter setup in itemManagerLazy.
     */
    private val itemManager: ItemManager
        get() = itemManagerLazy.value
}
