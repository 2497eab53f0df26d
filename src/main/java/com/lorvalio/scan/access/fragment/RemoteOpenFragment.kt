/*
 * Shows the devices of a selected community scene and lets the user either open a door or start a
 * camera view from them. loadScences fetches the scene list. selectNearestScence then picks a
 * scene, either from the saved JSON or by comparing each scene's coordinates with the last
 * location fix, and loadDevices fetches and binds that scene's devices. Location fixes arrive
 * through locationListener and are forwarded through locationHandler, so the selection reruns when
 * a new fix is accepted. selectedScence, scenceList and location are shared by these steps and
 * their coroutines, and each step reads whatever the previous one left there.
 */
package com.lorvalio.scan.access.fragment

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.BaseFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.baidu.location.BDLocation
import com.google.gson.Gson
import com.lorvalio.core.adapter.bind
import com.lorvalio.core.error.ErrorHandler
import com.lorvalio.core.toast.showToast
import com.lorvalio.core.util.IntentUtils2
import com.lorvalio.core.util.CoroutineLauncher
import com.lorvalio.core.weight.MarqueeTextView
import com.lorvalio.refresh.PullRefreshLayout
import com.lorvalio.refresh.header.RefreshLayoutHeader
import com.lorvalio.scan.access.R
import com.lorvalio.scan.access.activity.CameraVideoActivity
import com.lorvalio.scan.access.activity.ChangeCommunityActivity
import com.lorvalio.scan.access.api.MemberApi
import com.lorvalio.scan.access.bean.v3.DeviceInfoBean
import com.lorvalio.scan.access.bean.v3.ScenceDetail
import com.lorvalio.scan.access.item.DeviceItem
import com.lorvalio.scan.access.item.ScenceItem
import com.lorvalio.scan.access.location.LocationListener
import com.lorvalio.scan.access.utils.DensityUtils
import com.lorvalio.scan.access.utils.LocationHelper
import com.lorvalio.scan.access.utils.ScreenUtils
import com.lorvalio.scan.access.utils.ShareUtils
import com.lorvalio.scan.access.utils.UserSession

import java.math.BigDecimal

import retrofit2.HttpException

class RemoteOpenFragment : androidx.fragment.app.BaseFragment() {
    /**
     * The scene whose devices are shown. It is null until loadScences succeeds or a scene comes
     * back from ChangeCommunityActivity, and loadDevices and the camera extras dereference it with
     * !!.
     */
    private var selectedScence: ScenceDetail? = null
    /**
     * Stops pull-to-refresh from starting a second scene reload while one is pending; loadScences
     * clears it on both success and failure.
     */
    private var refreshing = false
    private var loadingAnim: Animation? = null
    /**
     * Last accepted location fix. calcDistance treats null as having no fix and returns its
     * fallback distance.
     */
    private var location: BDLocation? = null
    private var scenceList: ArrayList<ScenceDetail>? = null
    private var locationListener: LocationListener? = null
    /**
     * Set when the server answers with an empty scene list, so the header button shows a message
     * instead of reloading.
     */
    private var noScenceAvailable = false
    /**
     * Running minimum for the loop in selectNearestScence, seeded again from the first scene on
     * each pass.
     */
    private var nearestDistance = 0f
    /**
     * Request code for the scene picker, matched in onActivityResult.
     */
    private val scenceRequestCode = 1
    /**
     * Ids of devices whose door request returned HTTP 200. It holds no duplicates and is handed in
     * full to DeviceItem.store.save after each success.
     */
    private val devIds = ArrayList<String>()
    /**
     * JSON of the stored scene, read from ShareUtils under the user's phone plus "community".
     * selectNearestScence parses it when auto location is off.
     */
    private var savedScenceJson = ""
    /**
     * Posts resetLoadingRunnable; its pending callbacks are removed in onDestroyView.
     */
    private val resetHandler = Handler()

    /**
     * Moves selection off the location callback: message 1 runs selectNearestScence on the looper
     * of the thread that created the fragment.
     */
    private val locationHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == 1) {
                selectNearestScence()
            }
        }
    }

    override fun initViewCreated(savedInstanceState: Bundle?) {
        super.initViewCreated(savedInstanceState)
        val header = RefreshLayoutHeader(context)
        header.setHeaderFontColor(Color.WHITE)
        requireView().findViewById<PullRefreshLayout>(R.id.remote_refresh).setHeaderView(header)
        DeviceItem.store.init(requireContext())
        val layout = requireView().findViewById<PullRefreshLayout>(R.id.remote_refresh)
        val params = layout.layoutParams as LinearLayout.LayoutParams
        // The refresh area height is the screen height minus 207 dp. For example, a 2000 px screen
        // at 3x density gives 2000 - 621 = 1379 px.
        params.height = ScreenUtils.getScreenHeight(context) - DensityUtils().dp2px(
            requireContext(),
            207.0f
        )
        layout.layoutParams = params
        locationListener = object : LocationListener() {
            override fun onReceiveLocation(bdLocation: BDLocation) {
                // A fix is kept only when it is more than 50 m from the previous one. The first
                // fix always passes, because calcDistance returns 6370996 while location is null.
                if (calcDistance(
                        bdLocation.latitude.toString(),
                        bdLocation.longitude.toString()
                    ) > 50
                ) {
                    location = bdLocation
                    locationHandler.sendEmptyMessage(1)
                }
            }
        }
        val user = UserSession.getUser()
        // The key joins the phone number with "community"; with no user, the template makes the
        // key start with "null".
        savedScenceJson = ShareUtils.getString(context, "${user?.phone}community")
        loadingAnim =
            AnimationUtils.loadAnimation(context, R.anim.loading_rotate)
        // The header button has three cases: open the scene picker when a scene is selected, show
        // a message when the server listed no scenes, otherwise show a message and retry
        // loadScences.
        requireView().findViewById<TextView>(R.id.head_btn).setOnClickListener {
            if (selectedScence != null) {
                activity?.let {
                    startActivityForResult(
                        IntentUtils2.createIntent(
                            it,
                            ChangeCommunityActivity::class.java,
                        ),
                        scenceRequestCode
                    )
                    it.overridePendingTransition(
                        com.lorvalio.core.R.anim.translation_right_in,
                        com.lorvalio.core.R.anim.translation_right_out
                    )
                }
            } else if (noScenceAvailable) {
                context?.showToast("无场景可供选择")
            } else {
                context?.showToast("小区信息加载失败，正在重新加载小区信息")
                loadScences()
            }
        }
        requireView().findViewById<PullRefreshLayout>(R.id.remote_refresh)
            .setOnRefreshListener(object : PullRefreshLayout.OnRefreshListener {
                override fun onRefresh() {
                    if (!refreshing) {
                        refreshing = true
                        loadScences()
                    }
                }
            })
        loadScences()
        // Locating starts at once if fine location is already granted. Otherwise a request is
        // made, and onRequestPermissionsResult starts locating on grant.
        if (ContextCompat.checkSelfPermission(
                requireActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION
            ) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            // Request code 200 must match the branch in onRequestPermissionsResult.
            requestPermissions(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                ), 200
            )
        } else {
            val locationHelper = LocationHelper()
            locationHelper.startLocating(requireContext(), locationListener!!)
        }
    }

    /**
     * On becoming visible again, the stored scene is reread and locating restarts if no fix was
     * ever accepted. Scenes reload if none were loaded, and then the selection and the device list
     * are refreshed.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        if (!hidden) {
            val user = UserSession.getUser()
            savedScenceJson = ShareUtils.getString(context, "${user?.phone}community")
            if (location == null) {
                val locationHelper = LocationHelper()
                locationHelper.startLocating(requireContext(), locationListener!!)
            }
            if (scenceList == null) {
                loadScences()
            }
            selectNearestScence()
            loadDevices()
            requireView().findViewById<MarqueeTextView>(
                R.id.head_tv
            ).text = selectedScence?.name ?: "未知小区"
        }
    }

    /**
     * 计算给定经纬度与当前定位之间的近似距离
     */
    private fun calcDistance(lat2: String?, lng2: String?): Float {
        // Equirectangular approximation in meters with earth radius 6370996.81. Degree differences
        // are converted by π·R/180, and the longitude part is scaled by the cosine of the mean
        // latitude. Example: 0.001° of latitude and no longitude change gives
        // 0.001·π·6370996.81/180 ≈ 111.20. Empty coordinates or a missing fix return the large
        // fallback 6370996.
        val loc = location
        if (TextUtils.isEmpty(lat2) || TextUtils.isEmpty(lng2) || loc == null) {
            return 6370996.0f
        } else {
            val x: Double =
                (lng2!!.toDouble() - loc.longitude) * Math.PI * 6370996.81
            val y: Double =
                (lat2!!.toDouble() - loc.latitude) * Math.PI * 6370996.81
            val distance = Math.hypot(
                x * Math.cos((loc.latitude + lat2.toDouble()) / 2 * Math.PI / 180) / 180,
                y / 180
            )
            // The distance is rounded half-up to two decimals before it is turned into a Float.
            return BigDecimal(distance).setScale(2, BigDecimal.ROUND_HALF_UP).toFloat()
        }
    }

    /**
     * 开启自动定位时选择距离最近的小区，否则使用已保存的小区
     */
    private fun selectNearestScence() {
        val user = UserSession.getUser()
        // With auto location off, the saved scene replaces the list's default and the distance loop
        // is skipped. With nothing saved (Gson gives null for an empty string) the default stays.
        if (!ShareUtils.getBoolean(context, "${user?.phone}auto_location")) {
            Gson().fromJson(savedScenceJson, ScenceDetail::class.java)?.let { selectedScence = it }
            return
        }
        // With auto location on, a new choice needs both a list and a fix; otherwise the current
        // selectedScence is kept and only the devices reload.
        if (scenceList != null && location != null) {
            // Linear scan: index 0 seeds nearestDistance and the selection, and a later scene
            // replaces it only when strictly closer, so ties keep the earlier scene. The header
            // text is updated at each change.
            for (i in 0 until scenceList!!.size) {
                if (i == 0) {
                    nearestDistance = calcDistance(scenceList!![i].latitude, scenceList!![i].longitude)
                    selectedScence = scenceList!![0]
                    requireView().findViewById<MarqueeTextView>(
                        R.id.head_tv
                    ).text = selectedScence?.name ?: "未知小区"
                } else{
                    val distance = calcDistance(scenceList!![i].latitude, scenceList!![i].longitude)
                    if (distance < nearestDistance) {
                        selectedScence = scenceList!![i]
                        requireView().findViewById<MarqueeTextView>(
                            R.id.head_tv
                        ).text = selectedScence?.name ?: "未知小区"
                        nearestDistance = calcDistance(scenceList!![i].latitude, scenceList!![i].longitude)
                    }
                }
            }
        }
        loadDevices()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            scenceRequestCode -> {
                if (resultCode == 2) {
                    // A missing extra, or one that is not a ScenceDetail, returns before the
                    // assignment, leaving the current scene and device list unchanged.
                    selectedScence = data?.getSerializableExtra("scenceBack") as? ScenceDetail ?: return
                    requireView().findViewById<MarqueeTextView>(R.id.head_tv).text =
                        selectedScence?.name
                    loadDevices()
                    val user = UserSession.getUser()
                    // Reread so that selectNearestScence with auto location off uses whatever is
                    // now stored.
                    savedScenceJson =
                        ShareUtils.getString(context, "${user?.phone}community")
                }
            }
            else -> {}
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            200 -> {
                // Only the first result is read, because the request above asks for a single
                // permission; grantResults is empty when the request is interrupted.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    val locationHelper = LocationHelper()
                    locationHelper.startLocating(requireContext(), locationListener!!)
                } else {
                    // On denial locating is not started here. location stays null, so with auto
                    // location on, selectNearestScence keeps the current scene.
                    Toast.makeText(context, "未开启定位权限,请手动到设置去开启权限", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Fetches scenes in a coroutine launched for this fragment. A non-empty answer replaces
     * scenceList and reruns selection, and an empty one only sets noScenceAvailable. A null data
     * field changes neither, and errors go to ErrorHandler when a context exists.
     */
    private fun loadScences() {
        CoroutineLauncher.launch(this@RemoteOpenFragment) {
            try {
                val response = MemberApi.getScenceList()
                val scences = response.data
                // The refresh guard is cleared by every answer, so the next pull reloads again.
                refreshing = false
                if (scences != null) {
                    if (scences.isNotEmpty()) {
                        noScenceAvailable = false
                        scenceList = scences as ArrayList<ScenceDetail>
                        val scenceItems: ArrayList<ScenceItem> = ArrayList()
                        // The last scene is the default; selectNearestScence then picks the nearest
                        // (or the saved) one once, and loads its devices.
                        scences.forEach {
                            selectedScence = it
                            scenceItems.add(ScenceItem(it) {
                            })
                        }
                        selectNearestScence()
                        requireView().findViewById<MarqueeTextView>(
                            R.id.head_tv
                        ).text = selectedScence?.name ?: "未知小区"
                        loadDevices()
                    } else {
                        noScenceAvailable = true
                    }
                }
            } catch (e: Exception) {
                refreshing = false
                context?.let {
                    when (e) {
                        is HttpException -> {
                            ErrorHandler.handle(
                                it,
                                e
                            )
                        }
                        else -> ErrorHandler.handle(it, e)
                    }
                }
            }
            // finishRefresh runs on success and on failure. view is null-checked because the
            // fragment's view may already be gone when the request returns.
            view?.findViewById<PullRefreshLayout>(R.id.remote_refresh)?.finishRefresh()


        }
    }

    /**
     * Fetches the devices of selectedScence and binds one DeviceItem per device to remote_list. An
     * empty list, or any exception (including a null selectedScence reaching !!), shows emptyView
     * instead.
     */
    private fun loadDevices() {
        CoroutineLauncher.launch(this@RemoteOpenFragment) {
            try {
                val response = MemberApi.getDevices(selectedScence!!.id)
                val devices: List<DeviceInfoBean>? = response.data
                devices?.let {
                    if (devices.isNotEmpty()) {
                        requireView().findViewById<ConstraintLayout>(R.id.emptyView).visibility =
                            View.GONE
                        requireView().findViewById<RecyclerView>(R.id.remote_list).visibility =
                            View.VISIBLE
                        requireView().findViewById<RecyclerView>(
                            R.id.remote_list
                        ).layoutManager = LinearLayoutManager(context)
                        val deviceItems: ArrayList<DeviceItem> = ArrayList()
                        devices.forEach { device ->
                            deviceItems.add(DeviceItem(device) {
                                // Tapping a device that has a cameraToken opens
                                // CameraVideoActivity with its ids and token; a device without one
                                // goes straight to openDoor.
                                if (device.cameraToken != null) {
                                    val pairs = arrayOf<Pair<String, Any?>>(
                                        "devId" to device.id,
                                        "cameraToken" to device.cameraToken,
                                        "cameraSerialNumber" to device.cameraSerialNumber,
                                        "isEz" to true,
                                        "scenceId" to selectedScence!!.id
                                    )
                                    activity?.let {
                                        it.startActivity(
                                            IntentUtils2.createIntent(
                                                it,
                                                CameraVideoActivity::class.java,
                                                *pairs
                                            )
                                        )
                                        it.overridePendingTransition(
                                            com.lorvalio.core.R.anim.translation_right_in,
                                            com.lorvalio.core.R.anim.translation_right_out
                                        )
                                    }
                                } else {
                                    openDoor(device.id)
                                }
                            })
                        }
                        requireView().findViewById<RecyclerView>(R.id.remote_list).bind(deviceItems)
                    } else {
                        requireView().findViewById<ConstraintLayout>(R.id.emptyView).visibility =
                            View.VISIBLE
                        requireView().findViewById<RecyclerView>(R.id.remote_list).visibility =
                            View.GONE
                    }

                }
            } catch (e: Exception) {
                e.printStackTrace()
                view?.findViewById<ConstraintLayout>(R.id.emptyView)?.visibility =
                    View.VISIBLE
                view?.findViewById<RecyclerView>(R.id.remote_list)?.visibility =
                    View.GONE

            }
            // view is null-checked, as in the catch block, because the view may already be gone.
            view?.findViewById<PullRefreshLayout>(R.id.remote_refresh)?.finishRefresh()
        }


    }


    override fun getLayoutRes(): Int {
        return R.layout.fragment_remote_open
    }

    /**
     * Removing the pending reset keeps resetLoadingRunnable from calling requireView after the
     * view is gone, where it would throw.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        resetHandler.removeCallbacks(resetLoadingRunnable)
    }

    override fun onDestroy() {
        super.onDestroy()
        val locationHelper = LocationHelper()
        locationHelper.stopLocating()
    }


    /**
     * 执行开门操作
     */
    private fun openDoor(devId: String) {
        // The overlay appears and the spinner starts before the request. Success hides the
        // overlay, and failure switches it to the failure text.
        requireView().findViewById<View>(R.id.layout_loading).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.loading_iv).startAnimation(loadingAnim)
        CoroutineLauncher.launch(this@RemoteOpenFragment) {
            try {
                val response = MemberApi.openDoor(devId)
                // Only status 200 counts as opened. Any other code, or an exception, falls through
                // to the failure display; a 403, for example, stops the spinner and shows the
                // retry text.
                if (response.code() == 200) {
                    requireView().findViewById<ImageView>(R.id.loading_iv).clearAnimation()
                    if (!devIds.contains(devId)) {
                        devIds.add(devId)
                    }
                    requireView().findViewById<View>(R.id.layout_loading).visibility = View.GONE
                    // The whole accumulated id list is saved each time, and then the adapter is
                    // told to redraw every item.
                    DeviceItem.store.save(devIds)
                    requireView().findViewById<RecyclerView>(R.id.remote_list).adapter?.notifyDataSetChanged()
                    return@launch
                }
            } catch (e: Exception) {
            }
            // A request that ends after the view is gone (the screen was left) shows nothing.
            if (view == null) return@launch
            requireView().findViewById<ImageView>(R.id.loading_iv).clearAnimation()
            requireView().findViewById<ImageView>(R.id.loading_iv).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.loading_tv_fail).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.loading_tv_bottom).text = "请重新尝试开门"
            // The failure message stays for 2 s before resetLoadingRunnable puts the overlay back
            // to its "正在开门" state (unless the view is destroyed first).
            resetHandler.postDelayed(resetLoadingRunnable, 2000)
        }
    }

    /**
     * Puts the overlay back to its starting state for the next openDoor: hidden, spinner visible,
     * failure text hidden.
     */
    private val resetLoadingRunnable = Runnable {
        requireView().findViewById<View>(R.id.layout_loading).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.loading_iv).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.loading_tv_fail).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.loading_tv_bottom).text = "正在开门"

    }

}
