/*
 * Drives a "mine" screen that loads the user's scenes from MemberApi, chooses one as current, and
 * builds a grid of menu actions that open other activities with that scene. The current scene
 * comes either from a community JSON saved under the phone-keyed "community" preference or, when
 * the "auto_location" preference is on, from the scene nearest the latest location fix. Location
 * callbacks go through a Handler that calls updateNearestScene, which writes the header title.
 * Both loadScenes and the scene picker result finish by calling initShowSceneFragment, which
 * rebuilds the menu for whatever scenceDetail holds at that moment.
 */
package com.lorvalio.scan.access.fragment

import io.reactivex.functions.Consumer
import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.BaseFragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.baidu.location.BDLocation
import com.google.android.material.appbar.AppBarLayout
import com.google.gson.Gson
import com.lorvalio.core.adapter.bind
import com.lorvalio.core.error.ErrorHandler
import com.lorvalio.core.toast.ToastUtils
import com.lorvalio.core.util.AutoDisposeUtil
import com.lorvalio.core.util.CoroutineLauncher
import com.lorvalio.core.util.IntentUtils2
import com.lorvalio.core.util.StatusBarUtils
import com.lorvalio.core.weight.MarqueeTextView
import com.lorvalio.refresh.PullRefreshLayout
import com.lorvalio.refresh.header.RefreshLayoutHeader
import com.lorvalio.scan.access.R
import com.lorvalio.scan.access.activity.AddNewMembersActivity
import com.lorvalio.scan.access.activity.ChangeCommunityActivity
import com.lorvalio.scan.access.activity.HouseManageActivity
import com.lorvalio.scan.access.activity.MainActivity
import com.lorvalio.scan.access.activity.SceneHomeActivity
import com.lorvalio.scan.access.activity.SettingActivity
import com.lorvalio.scan.access.activity.UploadFaceActivity
import com.lorvalio.scan.access.activity.VisitorCarActivity
import com.lorvalio.scan.access.activity.VisitorInviteActivity
import com.lorvalio.scan.access.api.MemberApi
import com.lorvalio.scan.access.bean.v3.ScenceDetail
import com.lorvalio.scan.access.item.MenuItem
import com.lorvalio.scan.access.item.ScenceItem
import com.lorvalio.scan.access.location.LocationListener
import com.lorvalio.scan.access.utils.LocationHelper
import com.lorvalio.scan.access.utils.ShareUtils
import com.lorvalio.scan.access.utils.UserSession
import retrofit2.HttpException
import java.math.BigDecimal

class MineFragment : BaseFragment() {
    /**
     * The scene every menu action and the header read when they run. While null, those actions
     * show a toast and call loadScenes instead of navigating.
     */
    private var scenceDetail: ScenceDetail? = null
    /**
     * Null until a non-empty scene list arrives; onHiddenChanged uses that null to decide whether
     * to fetch scenes again.
     */
    private var scenceDetailList: ArrayList<ScenceDetail>? = null

    private var location: BDLocation? = null//定位信息

    private var locationListener: LocationListener? = null//定位监听

    /**
     * Set only from a successful response: true for an empty list, false for a non-empty one. A
     * null data field leaves it unchanged. Menu actions use it to tell "nothing to choose" apart
     * from "load failed".
     */
    private var noScene = false//标识：无场景

    /**
     * Set only by the type "4" coroutine in initShowSceneFragment, and read at click time by the
     * add-member action and the intents that carry it.
     */
    private var isDirector = false//用于标识是否是政府机关主任（主要用于模块显示）

    /**
     * Running minimum used only inside the scan in updateNearestScene.
     */
    private var nearestDistance = 0f//最近场景的距离

    private var communityName: String = ""//本地保存的小区信息（JSON）

    /**
     * The Handler binds to the looper of the thread that builds the fragment. Posting message 1 to
     * it makes updateNearestScene, which touches views, run there rather than on the location
     * callback's thread.
     */
    @SuppressLint("HandlerLeak")
    private val handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            //收到定位后重新选择最近的场景
            if (msg.what == 1) {
                updateNearestScene()
            }

        }
    }
    private val sceneRequestCode = 1

    override fun getLayoutRes(): Int = R.layout.fragment_mine

    /**
     * Order matters: communityName must be read before initShowSceneFragment and any later
     * updateNearestScene use it, and locationListener must exist before locating starts.
     */
    override fun initViewCreated(savedInstanceState: Bundle?) {
        requireView().findViewById<AppBarLayout>(R.id.mineAppBarLayout).apply {
            // Pads the app bar by the status bar height so its content sits below the status bar.
            setPadding(0, StatusBarUtils.getStatusBarHeight(requireActivity()), 0, 0)
        }

        //地理位置监听
        locationListener = object : LocationListener() {
            override fun onReceiveLocation(bdLocation: BDLocation) {
                location = bdLocation
                handler.sendEmptyMessage(1)
            }

        }


        requireView().findViewById<MarqueeTextView>(R.id.toolBarTitle).apply {
            // Clicks on the title are bound to the fragment's scope, and every event is discarded
            // by UnitConsumer.
            AutoDisposeUtil.clicks(this, AutoDisposeUtil.scopeProvider(this@MineFragment)).subscribe(UnitConsumer)

        }
        val user = UserSession.getUser();
        // The key is the user's phone followed by "community", so a null user gives the key
        // "nullcommunity".
        communityName =  ShareUtils.getString(context, "${user?.phone}community");
        requireView().findViewById<PullRefreshLayout>(R.id.pull_refresh).apply {
            setHeaderView(RefreshLayoutHeader(this@MineFragment.context))

            // A pull refreshes the user and the scenes in parallel. Only loadScenes ends the
            // refresh animation.
            setOnRefreshListener(object: PullRefreshLayout.OnRefreshListener{
                override fun onRefresh() {
                    loadUserInfo()
                    loadScenes()
                }
            })
        }
        // Without fine location permission the request is made with code 200 and locating does not
        // start here. onHiddenChanged starts it later if location is still null when the fragment
        // is shown again.
        if (ContextCompat.checkSelfPermission(requireActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 200)

        } else {
            LocationHelper().startLocating(context!!, locationListener!!)

        }



        //人脸上传
        requireView().findViewById<TextView>(R.id.upload_face_btn).apply {
            // The upload page opens only after the camera permission is granted; a denial shows a
            // toast instead.
            AutoDisposeUtil.clicks(this, AutoDisposeUtil.scopeProvider(this@MineFragment)).subscribe({
                easyRequestPermission( arrayOf(Manifest.permission.CAMERA),{
                    this@MineFragment.context?.run {
                        ToastUtils.showToast(this, "必须先授权相机权限")
                    }
                }, {

                    activity?.run {
                        startActivity(IntentUtils2.createIntent(requireContext(), UploadFaceActivity::class.java))
                        overridePendingTransition(R.anim.translation_right_in, R.anim.translation_right_out)
                    }

                })
            })

        }

        // With a scene loaded, this opens the community picker through the fragment itself, so the
        // result reaches onActivityResult under sceneRequestCode. Without one, it shows a toast
        // and reloads.
        requireView().findViewById<TextView>(R.id.head_btn).setOnClickListener {
            if (scenceDetail != null) {
                activity?.run {
                    this@MineFragment.startActivityForResult(IntentUtils2.createIntent(requireContext(), ChangeCommunityActivity::class.java), sceneRequestCode)
                    overridePendingTransition(R.anim.translation_right_in, R.anim.translation_right_out)
                }

            } else {
                context?.run {
                    ToastUtils.showToast(this, "小区信息加载失败，正在重新加载小区信息")
                }
                loadScenes()
            }

        }

        // The first build runs before any scene is loaded, so the header shows the
        // unknown-community text and the menu actions fall into their toast branches until data
        // arrives.
        initShowSceneFragment()


    }

    override fun onDestroy() {
        super.onDestroy()

        val locationHelper = LocationHelper()
        locationHelper.stopLocating()

    }

    /**
     * 获取用户所有场景
     *
     */
    private fun loadScenes() {
        CoroutineLauncher.launch(this) {
            try {
                // data is null when the response carries no list. In that case no state changes
                // and only the refresh ends.
                val scences = MemberApi.getScenceList().data

                if (scences != null) {
                    if (!scences.isNullOrEmpty()) {
                        noScene = false
                        scenceDetailList = scences as ArrayList<ScenceDetail>
                        val items: MutableList<ScenceItem> = ArrayList()
                        // Each pass overwrites scenceDetail, so after the loop it holds the last
                        // scene. updateNearestScene may then replace it, either with the saved
                        // community or with the nearest scene.
                        for (i in scenceDetailList!!.indices) {
                            scenceDetail = scenceDetailList!![i]
                            items.add(ScenceItem(scenceDetail!!) { scence ->
                                activity?.run {
                                    // The item's own scene is passed, not the fragment's current
                                    // one, so tapping a row opens that row's scene.
                                    startActivity(IntentUtils2.createIntent(requireContext(), SceneHomeActivity::class.java, "scenceDetail" to scence))
                                    overridePendingTransition(R.anim.translation_right_in, R.anim.translation_right_out)
                                }

                            })

                        }
                        // Bind the list first, then pick the current scene, then rebuild the menu
                        // so the menu actions capture the chosen scene.
                        requireView().findViewById<RecyclerView>(R.id.scence_list).bind(items)
                        updateNearestScene()

                        initShowSceneFragment()
                    } else {
                        noScene = true
                    }
                }


            } catch (e: Exception) {
               if (e is HttpException) {
                   context?.run {
                       ErrorHandler.handle(this, e)
                   }
               } else {
                   context?.run {
                       ErrorHandler.handle(this, e)
                   }

               }

            }
            // Every answer ends a pull-to-refresh.
            view?.findViewById<PullRefreshLayout>(R.id.pull_refresh)?.finishRefresh()
        }
    }

    /**
     * 计算场景坐标与当前定位之间的距离
     *
     * @param lat1 场景纬度
     * @param lng1 场景经度
     * @return 距离；坐标或定位缺失时返回 6370996
     */
    private fun distanceTo(lat1: String?, lng1: String?): Float? {
        // The fallback equals the radius used below, so a scene with no coordinates, or any scene
        // while there is no fix, gets a large distance and seldom wins the scan.
        if (TextUtils.isEmpty(lat1) || TextUtils.isEmpty(lng1) || location == null) {
            return 6370996f
        }

        val radius = 6370996.81
        // Equirectangular approximation: degree differences become arc length through
        // π·radius/180. The longitude difference is scaled by the cosine of the mean latitude.
        // Example: with a fix at 30, 120 and a scene at 30.01, 120, distanceX is 0 and distanceY
        // is 0.01·π·6370996.81/180 ≈ 1111.95.
        val distanceX = (lng1!!.toDouble() - location!!.longitude) * Math.PI * radius *
                Math.cos((location!!.latitude + lat1!!.toDouble()) / 2 * Math.PI / 180) / 180
        val distanceY = (lat1.toDouble() - location!!.latitude) * Math.PI * radius / 180
        val distance = Math.hypot(distanceX, distanceY)

        // Rounds half-up to two decimals before converting to Float, so 1111.9487 becomes 1111.95.
        val bigKeepDecimal = BigDecimal(distance).setScale(2, BigDecimal.ROUND_HALF_UP)
        return bigKeepDecimal.toFloat()
    }

    private fun updateNearestScene() {
        // With auto-location off, the community JSON saved under the "<phone>community" key, when
        // there is one, replaces the list's default, and the fix is not consulted. That value is
        // read in initViewCreated and re-read in onHiddenChanged and after a pick.
        if (!ShareUtils.getBoolean(context, "${UserSession.getUser()?.phone}auto_location")) {
            Gson().fromJson<ScenceDetail>(communityName, ScenceDetail::class.java)?.let { scenceDetail = it }
            return
        }
        // Needs both a list and a fix; otherwise the current scene is left as it is. Index 0 sets
        // the baseline, and a later scene replaces it only when strictly closer, so ties keep the
        // earlier one. Example: distances 500, 300, 300 choose index 1.
        if (scenceDetailList != null && location != null) {
            for (i in scenceDetailList!!.indices) {
                if (i == 0) {
                    nearestDistance = distanceTo(scenceDetailList!![i].latitude, scenceDetailList!![i].longitude)!!
                    scenceDetail = scenceDetailList!![i]
                    requireView().findViewById<MarqueeTextView>(R.id.head_tv).text = scenceDetail?.name ?: "未知小区"

                } else if (distanceTo(scenceDetailList!![i].latitude, scenceDetailList!![i].longitude)!! < nearestDistance) {
                    scenceDetail = scenceDetailList!![i]
                    requireView().findViewById<MarqueeTextView>(R.id.head_tv).text =scenceDetail?.name ?: "未知小区"
                    nearestDistance = distanceTo(scenceDetailList!![i].latitude, scenceDetailList!![i].longitude)!!

                }
            }
        }
    }

    /**
     * Runs each time the fragment is shown again. It refreshes the user, re-reads the saved
     * community, restarts locating if there is no fix, and fetches scenes only if none were ever
     * loaded. It then reselects from the list already held, because loadScenes finishes later and
     * reselects again itself.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        if (!hidden) {
            loadUserInfo()
            communityName = ShareUtils.getString(context, "${UserSession.getUser()?.phone}community")
            if (location == null) {
                LocationHelper().startLocating(context!!, locationListener!!)

            }

            if (scenceDetailList == null) {
                loadScenes()
            }
            updateNearestScene()
            initShowSceneFragment()
        }
    }

    private fun loadUserInfo() {
        CoroutineLauncher.launch(this) {
            try {
                val user = MemberApi.getUserInfo(UserSession.getAccount(), IntentUtils2.getDeviceId(requireContext())).data

                if (user != null) {
                    // Token, QR code and user are stored before the title shows the phone. Later
                    // reads of the user's phone, such as the preference keys, see this refreshed
                    // user.
                    UserSession.saveToken(user.token)
                    UserSession.saveQrCode(user.qrCode)
                    UserSession.saveUser(user)

                    requireView().findViewById<MarqueeTextView>(R.id.toolBarTitle).text = user.phone
                }
            } catch (e: Exception) {
                if (e is HttpException) {
                    //if status code is 401,signin again
                    if (e.code() == 401) {
                        context?.run {
                            ToastUtils.showToast(this, "登录过期,请重新登录")
                        }

                        if (isAdded) {
                            (activity as? MainActivity)?.logout()
                        }

                    } else {
                        context?.run {
                            ErrorHandler.handle(this, e)
                        }
                    }
                } else {
                    context?.run {
                        ErrorHandler.handle(this, e)
                    }
                }

            }

        }
    }



    /**
     * Builds five actions for most scenes. For type "4" it inserts the add-member action at index
     * 2, giving invite, house, add member, car, face upload and settings. Each lambda reads
     * scenceDetail when clicked, not when built.
     */
    private fun initShowSceneFragment() {

        requireView().findViewById<MarqueeTextView>(R.id.head_tv).text = scenceDetail?.name ?: "未知小区"

        // Scene types "3" and "4" label the house entry as an office; every other type, including
        // a null scene, uses the house label.
        val myHouse = if (scenceDetail?.type == "3" || scenceDetail?.type == "4") {
            "我的办公室"
        } else {
            "我的房屋"
        }
        //模块集合
        val menuItemList = arrayListOf(
            MenuItem(MenuItem.MenuItemData(R.mipmap.invite_visitor, "访客邀请") {

                //访客邀请
                if (scenceDetail != null) {
                    activity?.run {
                        startActivity(IntentUtils2.createIntent(requireContext(), VisitorInviteActivity::class.java, "scenceDetail" to scenceDetail))
                        overridePendingTransition(R.anim.translation_right_in, R.anim.translation_right_out)
                    }

                } else if (noScene) {
                    context?.run {
                        ToastUtils.showToast(this, "无场景可供选择")
                    }
                } else {
                    context?.run {
                        ToastUtils.showToast(this, "小区信息加载失败，正在重新加载小区信息")
                    }
                    loadScenes()
                }
            }),
            MenuItem(MenuItem.MenuItemData(R.mipmap.mine_room, myHouse) {

                //我的房屋
                if (scenceDetail != null) {
                    activity?.run {
                        startActivity(IntentUtils2.createIntent(requireContext(), HouseManageActivity::class.java, "scenceDetail" to scenceDetail, "isDirector" to isDirector))
                        overridePendingTransition(R.anim.translation_right_in, R.anim.translation_right_out)
                    }

                } else if (noScene) {
                    context?.run {
                        ToastUtils.showToast(this, "无场景可供选择")
                    }
                } else {
                    context?.run {
                        ToastUtils.showToast(this, "小区信息加载失败，正在重新加载小区信息")
                    }
                    loadScenes()
                }
            }),

            MenuItem(MenuItem.MenuItemData(R.mipmap.car_manage, "车辆管理") {
                //访客车辆管理
                if (scenceDetail != null) {
                    activity?.run {
                        startActivity(IntentUtils2.createIntent(requireContext(), VisitorCarActivity::class.java, "scenceDetail" to scenceDetail, "isDirector" to isDirector))
                        overridePendingTransition(R.anim.translation_right_in, R.anim.translation_right_out)
                    }

                } else if (noScene) {
                    context?.run {
                        ToastUtils.showToast(this, "无场景可供选择")
                    }
                } else {
                    context?.run {
                        ToastUtils.showToast(this, "小区信息加载失败，正在重新加载小区信息")
                    }
                    loadScenes()
                }
            }),

            MenuItem(MenuItem.MenuItemData(R.mipmap.face_upload, "人脸上传") {

                // This menu path asks for camera, storage write and phone state permissions
                // together, while the header upload button asks only for camera.
                easyRequestPermission( arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE), {
                    context?.run {
                        ToastUtils.showToast(this, "必须先授权相机、写入、读取等权限")
                    }
                }, {

                    activity?.run {
                        startActivity(IntentUtils2.createIntent(requireContext(), UploadFaceActivity::class.java))
                        overridePendingTransition(R.anim.translation_right_in, R.anim.translation_right_out)
                    }
                })


            }),

            MenuItem(MenuItem.MenuItemData(R.mipmap.setting, "设置") {

                //设置
                activity?.run {
                    // Here startActivityForResult is called on the activity, so a result for code
                    // 17 goes to the activity, not to this fragment's onActivityResult.
                    startActivityForResult(IntentUtils2.createIntent(requireContext(), SettingActivity::class.java, "scenceDetail" to scenceDetail), 17)
                    overridePendingTransition(R.anim.translation_right_in, R.anim.translation_right_out)
                }

            })

        )
        //判断场景类型
        if (scenceDetail?.type == "4") {
            //获取是否允许访客邀请
            CoroutineLauncher.launch(this) {
                try {
                    // isDirector is true only when the fetched type equals "4". A null type leaves
                    // the previous value.
                    val sceneType = MemberApi.fetchScenceType(scenceDetail?.id!!).data

                    if (sceneType != null) {
                        isDirector = sceneType == "4"
                    }

                    val inviteInfo = MemberApi.fetchInviteInfo(scenceDetail?.id!!, UserSession.getUser()?.phone!!).data
                    if (inviteInfo != null) {
                        // Removes index 0, which is the invite action, and rebinds the same list
                        // object that the grid below was given. This happens only when invitations
                        // are not enabled and the user is not a director.
                        if (inviteInfo.enableInviteVisitor != "1" && !isDirector) {
                            menuItemList.removeAt(0)
                            requireView().findViewById<RecyclerView>(R.id.mine_menu).bind(menuItemList)

                        }
                    }

                } catch (e: Exception) {
                    if (e is HttpException) {
                        context?.run {
                            ErrorHandler.handle(this, e)
                        }
                    } else {
                        context?.run {
                            ErrorHandler.handle(this, e)
                        }
                    }


                }
            }



            //政府机关主任有添加成员权限
            menuItemList.add(2, MenuItem(MenuItem.MenuItemData(R.mipmap.government, "添加成员") {

                // isDirector is checked at click time, so the answer reflects the latest fetch
                // rather than the value when the menu was built.
                if (scenceDetail != null) {
                    if (isDirector) {
                        activity?.run {
                            startActivity(IntentUtils2.createIntent(requireContext(), AddNewMembersActivity::class.java, "scenceDetail" to scenceDetail))
                            overridePendingTransition(R.anim.translation_right_in, R.anim.translation_right_out)
                        }


                    } else {
                        context?.run {
                            ToastUtils.showWarning(this, "您不是政府机关主任，无法添加成员")
                        }
                    }
                } else if (noScene) {
                    context?.run {
                        ToastUtils.showToast(this, "无场景可供选择")
                    }
                } else {
                    context?.run {
                        ToastUtils.showToast(this, "小区信息加载失败，正在重新加载小区信息")
                    }

                    loadScenes()
                }
            }))
        }

        val layoutManager = GridLayoutManager(context, 3)
        // Every cell spans one of the three columns, so the items fill rows of three.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return 1
            }
        }
        requireView().findViewById<RecyclerView>(R.id.mine_menu).layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(R.id.mine_menu).bind(menuItemList)

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a picker result with result code 2 and a ScenceDetail under "scenceBack" is
        // accepted. Anything else returns before state changes. The community preference is
        // re-read so that a later updateNearestScene with auto-location off keeps the new pick.
        if (requestCode == sceneRequestCode && resultCode == 2) {
            this.scenceDetail = data?.getSerializableExtra("scenceBack") as? ScenceDetail ?: return
            communityName = ShareUtils.getString(context, "${UserSession.getUser()?.phone}community")
            initShowSceneFragment()
        }
    }

}



/**
 * Ignores every emission; it exists so the title's click stream can be subscribed with a no-op
 * consumer.
 */
private object UnitConsumer: Consumer<Unit> {
    override fun accept(t: Unit?) {
        // do nothing here
    }
}
