/*
 * Shows the signed-in user's electronic access card: a QR code built from the stored QR content
 * plus a 120-second time seed, and a dynamic password derived from the session token, both kept
 * current by a one-second timer. It also picks the current community (scene). That is either the
 * one cached in preferences when auto-location is off, or the entry of the server's community list
 * nearest to the latest location fix. The chosen scene is passed to the notice list, code scanner
 * and login confirmation screens. Location fixes arrive through a listener that posts to
 * messageHandler, which reruns the selection; loadCommunities and onHiddenChanged rerun it as
 * well. Buttons open the help screen, a demo video dialog and a Bluetooth door dialog, and camera
 * and fine-location permissions are requested at runtime.
 */
package com.lorvalio.scan.access.fragment

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.Gravity
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.baidu.location.BDLocation
import com.google.android.material.appbar.AppBarLayout
import com.google.gson.Gson
import com.lorvalio.core.error.ErrorHandler
import com.lorvalio.core.toast.ToastUtils
import com.lorvalio.core.util.AutoDisposeUtil
import com.lorvalio.core.util.CoroutineLauncher
import com.lorvalio.core.util.IntentUtils2
import com.lorvalio.core.util.QrCodeUtil
import com.lorvalio.core.util.StatusBarUtils
import com.lorvalio.core.util.applySchedulers
import com.lorvalio.core.util.code.DynamicCodeUtil
import com.lorvalio.core.weight.MarqueeTextView
import com.lorvalio.scan.access.R
import com.lorvalio.scan.access.activity.ConfirmLoginActivity
import com.lorvalio.scan.access.activity.HelpActivity
import com.lorvalio.scan.access.activity.MainActivity
import com.lorvalio.scan.access.activity.NoticeListActivity
import com.lorvalio.scan.access.api.MemberApi
import com.lorvalio.scan.access.bean.v3.ScenceDetail
import com.lorvalio.scan.access.dialog.BleOpenDoorDialog
import com.lorvalio.scan.access.dialog.HelperPlayerDialog
import com.lorvalio.scan.access.location.LocationListener
import com.lorvalio.scan.access.utils.BluetoothUtils
import com.lorvalio.scan.access.utils.LocationHelper
import com.lorvalio.scan.access.utils.ShareUtils
import com.lorvalio.scan.access.utils.TipHelper
import com.lorvalio.scan.access.utils.UserSession
import com.lorvalio.scan.access.activity.CodeScanActivity

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

import java.math.BigDecimal
import java.util.concurrent.TimeUnit

import retrofit2.HttpException

class EnableCardFragment : androidx.fragment.app.BaseFragment() {

    /**
     * Extra keys read from the scan result intent in onActivityResult.
     */
    private val qrContentKey = "codedContent"
    private val qrBitmapKey = "codedBitmap"

    /**
     * Request code that onActivityResult matches before reading scan extras; its value is 0.
     */
    private var scanRequestCode = 0

    /**
     * Last 120-second seed appended to the QR content; refreshDynamicPassword compares against it
     * so the QR bitmap is rebuilt only when the seed changes.
     */
    private var timeSeed: String = ""

    /**
     * Scene currently in use and passed on to other screens; while it is null, the notice click
     * shows a toast instead of opening the list.
     */
    private var scenceDetail: ScenceDetail? = null
    private var scenceDetails: ArrayList<ScenceDetail>? = null
    private var locationListener: LocationListener? = null
    private var location: BDLocation? = null
    /**
     * Set true only when the server returns an empty list, so the notice click can tell "no
     * community added" from a failed load.
     */
    private var communityEmpty = false

    /**
     * Running minimum of selectNearestScence; the first list element resets it on every pass.
     */
    private var nearestDistance = 0f

    private var nearestScence: ScenceDetail? = null

    /**
     * Last password shown; the timer touches the TextView only when a newly generated value
     * differs.
     */
    private var dynamicPassword = ""
    /**
     * JSON of the community saved under the phone-prefixed key; read here when auto-location is
     * off and again each time the fragment is shown.
     */
    private var communityCache = ""

    /**
     * One-second timer subscription, created in startPasswordTimer and disposed in onDestroy
     * rather than together with the view.
     */
    private var timerDisposable: Disposable? = null

    /**
     * Handler() with no looper binds to the looper of the thread constructing the fragment, so
     * location callbacks posting what=1 run the selection on that thread; other what values are
     * ignored.
     */
    private val messageHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                1 -> selectNearestScence()
            }
        }
    }

    override fun initViewCreated(savedInstanceState: Bundle?) {
        super.initViewCreated(savedInstanceState)
        // 修改状态栏高度
        val appBarLayout = view!!.findViewById<AppBarLayout>(R.id.appBarLayout)
        // Top padding equal to the status bar height keeps the toolbar content below the bar.
        appBarLayout.setPadding(0, StatusBarUtils.getStatusBarHeight(requireActivity()), 0, 0)
        val toolBarTitle = view!!.findViewById<MarqueeTextView>(R.id.toolBarTitle)
        toolBarTitle.text = "我的电子门禁卡"
        // The list request and the location fix can complete in either order; each completion
        // reruns selectNearestScence.
        loadCommunities()

        locationListener = object : LocationListener() {
            override fun onReceiveLocation(bdLocation: BDLocation) {
                location = bdLocation
                messageHandler.sendEmptyMessage(1)
            }
        }
        // Locating starts whatever the auto-location setting is; the fix only affects selection
        // when auto-location is on.
        LocationHelper().startLocating(context!!, locationListener!!)
        // 自动定位
        val autoLocation =
            ShareUtils.getBoolean(context, "${UserSession.getUser()?.phone}auto_location")
        if (autoLocation) {
            //判断是否拥有定位权限
            if (ContextCompat.checkSelfPermission(
                    context!!, 
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                //申请定位权限
                requestPermissions(
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 200
                )
            }
            //使用缓存的小区信息
        } else {
            communityCache = ShareUtils.getString(context, "${UserSession.getUser()?.phone}community")
        }
        // The QR payload is the stored QR content followed by a seed that changes every 120
        // seconds, so the encoded text changes each period.
        timeSeed = DynamicCodeUtil.generateCode(period = 120L)
        showQrCode(UserSession.getQrCode() + timeSeed)

        dynamicPassword =
            DynamicCodeUtil.generateCode(UserSession.getToken(), UserSession.DOOR_PASSWORD_PERIOD)
        val dynamicPasswordText = view!!.findViewById<TextView>(R.id.dynamic_password)
        dynamicPasswordText.text = dynamicPassword

        val dynamicProgress: ProgressBar = view!!.findViewById(R.id.dynamic_progress)
        // The bar spans one password period in seconds; refreshDynamicPassword fills it each tick.
        dynamicProgress.max = UserSession.DOOR_PASSWORD_PERIOD.toInt()

        // 动画
        val llEnableShow = view!!.findViewById<LinearLayout>(R.id.enable_ll_show)
        AutoDisposeUtil.clicks(llEnableShow, AutoDisposeUtil.scopeProvider(this)).subscribe(VideoDialogListener(this))

        val llEnableCodeScan = view!!.findViewById<LinearLayout>(R.id.enable_ll_code_scan)
        AutoDisposeUtil.clicks(llEnableCodeScan, AutoDisposeUtil.scopeProvider(this)).subscribe(this::onCodeScanClick)

        val rlNotice = view!!.findViewById<RelativeLayout>(R.id.enable_rl_notice)
        // Opens the notice list for the chosen scene. Without one, it says to add a community when
        // the list was empty, or else reports a failed load and requests the list again.
        rlNotice.setOnClickListener() {
            scenceDetail?.also { detail ->
                activity?.also {
                    it.startActivity(IntentUtils2.createIntent(it, NoticeListActivity::class.java, "scenceDetail" to detail))
                    it.overridePendingTransition(
                        com.lorvalio.core.R.anim.translation_right_in,
                        com.lorvalio.core.R.anim.translation_right_out
                    )
                }
            } ?: run {
                if (communityEmpty) {
                    context?.also {
                        ToastUtils.showToast(it, "请先添加小区")
                    }
                } else {
                    context?.also {
                        ToastUtils.showToast(it, "小区信息加载失败，正在重新加载小区信息")
                    }
                    loadCommunities()
                }
            }
        }

        val llHelp = view!!.findViewById<LinearLayout>(R.id.enable_ll_help)
        AutoDisposeUtil.clicks(llHelp, AutoDisposeUtil.scopeProvider(this)).subscribe {
            activity?.also {
                it.startActivity(IntentUtils2.createIntent(it, HelpActivity::class.java))
                it.overridePendingTransition(
                    com.lorvalio.core.R.anim.translation_right_in,
                    com.lorvalio.core.R.anim.translation_right_out
                )
            }
        }

        val bleOpenText = view!!.findViewById<TextView>(R.id.ble_open_btn)
        AutoDisposeUtil.clicks(bleOpenText, AutoDisposeUtil.scopeProvider(this)).subscribe(BleOpenListener(this))


        // HelpTipListener removes itself after its first layout pass, so the tips appear once per
        // view creation.
        if (UserSession.isFirstEnter()) {
            //第一次进入显示带箭头的textview
            llHelp.viewTreeObserver.addOnGlobalLayoutListener(HelpTipListener(this))
        }

        dynamicPasswordText.typeface =
            Typeface.createFromAsset(requireContext().assets, "fonts/digifaw.ttf")

        loadUserInfo()
        // The timer only keeps the codes current; the initial QR and password were already set
        // above.
        startPasswordTimer()

        val locationHelper = LocationHelper()
        //判断定位服务是否开启，如没有开启，则进行提示
        if (!locationHelper.isLocationEnabled(context!!)) {
            val toast = Toast.makeText(
                context!!,
                "定位服务未开启，请开启定位服务",
                Toast.LENGTH_LONG
            )
            toast.setGravity(Gravity.CENTER, 0, 0)  // 设置Toast在屏幕垂直居中，水平居中
            toast.show()
        }
    }

    /**
     * Picks the scene to use. With auto-location on, it needs both the community list and a fix;
     * if either is missing, scenceDetail stays unchanged. Only a strictly smaller distance
     * replaces the current pick, so ties keep the earlier entry: distances 120.5, 80.0, 80.0
     * select the second entry.
     */
    private fun selectNearestScence() {
        val autoLocation = ShareUtils.getBoolean(context, "${UserSession.getUser()?.phone}auto_location")
        // With auto-location off, the community cached in preferences, when there is one, wins over
        // distance, and the list is ignored.
        if (!autoLocation) {
            Gson().fromJson(communityCache, ScenceDetail::class.java)?.let { scenceDetail = it }
            return
        }
        scenceDetails?.also {
            location?.also { _ ->
                for (i in it.indices) {
                    if (i == 0) {
                        nearestDistance = calcDistance(it[i].latitude, it[i].longitude)
                        nearestScence = it[i]
                    } else {
                        if (calcDistance(it[i].latitude, it[i].longitude) < nearestDistance) {
                            nearestDistance = calcDistance(it[i].latitude, it[i].longitude)
                            nearestScence = it[i]
                        }
                    }
                }
                scenceDetail = nearestScence
            }
        }
    }

    /**
     * Approximate planar distance from the latest fix. The longitude difference is scaled by the
     * cosine of the mean latitude, both differences are multiplied by π and the constant and
     * divided by 180, and the hypotenuse is taken. Example: a latitude 0.001 degrees away at the
     * same longitude gives x = 0 and y/180 ≈ 111.19, so the result is 111.19.
     */
    private fun calcDistance(lat: String?, lng: String?): Float {
        if (!TextUtils.isEmpty(lat) && !TextUtils.isEmpty(lng) && location != null) {
            val x = (lng!!.toDouble() - location?.longitude!!) * Math.PI * 6370996.81 * Math.cos(((lat!!.toDouble() + location?.latitude!!)  / 2 * Math.PI) / 180)
            val y = (lat.toDouble() - location?.latitude!!) * Math.PI * 6370996.81
            val distance = Math.hypot(x/180, y/180)

            // BigDecimal(distance) keeps the exact binary value of the double, then rounds half-up to 2
            // decimals before narrowing to Float.
            val bd = BigDecimal(distance)
            return bd.setScale(2, BigDecimal.ROUND_HALF_UP).toFloat()
        }
        return 6370996.0f  // 无法计算距离时返回的默认值
    }

    /**
     * Fetches the community list in a coroutine launched on this fragment. A non-empty list
     * restarts locating when no fix is held, stores the list and reruns the selection. An empty
     * list only sets communityEmpty, and null data changes nothing. Exceptions go to ErrorHandler
     * while a context exists.
     */
    private fun loadCommunities() {

        CoroutineLauncher.launch(this) {
            try {
                val result = MemberApi.getScenceList()
                result.data?.also {
                    if (it.isNotEmpty()) {
                        if (location == null) {
                            LocationHelper().startLocating(context!!, locationListener!!)
                        }
                        // Leaves scenceDetail on the last entry, which stays in place unless
                        // selectNearestScence finds a cached or nearest scene.
                        for (scence in it) {
                            scenceDetail = scence
                        }
                        communityEmpty = false
                        // The cast requires the API result to be an ArrayList; any other List type
                        // throws ClassCastException.
                        scenceDetails = it as ArrayList<ScenceDetail>

                        selectNearestScence()
                    } else {
                        communityEmpty = true
                    }
                }
            } catch (e: Exception) {
                if (e is HttpException) {
                    context?.also {
                        ErrorHandler.handle(it, e)
                    }
                } else {
                    context?.also {
                        ErrorHandler.handle(it, e)
                    }
                }
            }
        }
    }

    /**
     * On becoming visible, refreshes user data and the cached community, restarts locating if no
     * fix has arrived, fetches the list only if none is loaded, and reselects with what is held
     * now.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        if (!hidden) {
            loadUserInfo()
            communityCache = ShareUtils.getString(context, "${UserSession.getUser()?.phone}community")
            if (location == null) {
                LocationHelper().startLocating(context!!, locationListener!!)
            }
            scenceDetails ?: run {
                loadCommunities()
            }
            // Runs before any new list arrives; loadCommunities reselects again when it completes.
            selectNearestScence()
        }
    }

    /**
     * Stores token, QR content and user in UserSession. A new token shows up in the password on
     * the next tick, while new QR content appears only when the 120-second seed next changes.
     */
    private fun loadUserInfo() {

        CoroutineLauncher.launch(this) {
            try {
                val result = MemberApi.getUserInfo(UserSession.getAccount(), IntentUtils2.getDeviceId(requireContext()))
                result.data?.also {
                    
                    UserSession.saveToken(it.token)
                    UserSession.saveQrCode(it.qrCode)
                    UserSession.saveUser(it)
                }
            } catch (e: Exception) {
                if (e is HttpException) {
                    // A 401 shows the expiry toast, then logs out through MainActivity only while
                    // the fragment is added and hosted by MainActivity.
                    if (e.code() == 401) {
                        context?.also {
                            ToastUtils.showToast(it, "登录过期,请重新登录")
                        }
                        if (isAdded) {
                            (activity as? MainActivity)?.logout()
                        }
                    } else {
                        context?.also {
                            ErrorHandler.handle(it, e)
                        }
                    }
                } else {
                    context?.also {
                        ErrorHandler.handle(it, e)
                    }
                }
            }
        }
    }

    override fun getLayoutRes() = R.layout.fragment_enable_card

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        // The timer outlives the view, so it is ended here when the fragment itself is destroyed.
        timerDisposable?.also {
            if (!it.isDisposed) {
                it.dispose()
            }
        }
        super.onDestroy()
    }

    @SuppressLint("AutoDispose")
    private fun startPasswordTimer() {

        // Ticks every second. Ticks while the fragment is not resumed are skipped, which also
        // keeps refreshDynamicPassword's view!! from running without a view.
        timerDisposable = Observable.interval(1, TimeUnit.SECONDS).applySchedulers().subscribe({

            if (this.isResumed) {
                refreshDynamicPassword()
            }
        }, { err ->
            if (err is HttpException) {
                context?.also {
                    ErrorHandler.handle(it, err)
                }
            } else {
                context?.also {
                    ErrorHandler.handle(it, err)
                }
            }
        })
    }

    /**
     * Regenerates both codes on each tick and updates the views only on change. Progress is epoch
     * seconds modulo the period: with a period of 30, second 1000000 gives 1000000 % 30 = 10.
     */
    private fun refreshDynamicPassword() {
        val seed = DynamicCodeUtil.generateCode(period = 120L)
        if (seed != timeSeed) {
            timeSeed = seed
            showQrCode(UserSession.getQrCode() + timeSeed)
        }
        val code = DynamicCodeUtil.generateCode(UserSession.getToken(), UserSession.DOOR_PASSWORD_PERIOD)
        if (code != dynamicPassword) {
            dynamicPassword = code
            val dynamicPasswordText = view!!.findViewById<TextView>(R.id.dynamic_password)
            dynamicPasswordText.text = code
        }

        val period = UserSession.DOOR_PASSWORD_PERIOD
        val dynamicProgress: ProgressBar = view!!.findViewById(R.id.dynamic_progress)
        dynamicProgress.progress = (System.currentTimeMillis() / 1000 % period).toInt()
    }

    /**
     * The size is read before the coroutine starts, and the bitmap is set only if the view still
     * exists when the coroutine gets there.
     */
    private fun showQrCode(qrCode: String?) {
        val qrCodeSize = StatusBarUtils.getQrCodeSize(this)
        CoroutineLauncher.launch(this) {
            try {
                val bitmap = QrCodeUtil.createQrCode(requireContext(), qrCode, qrCodeSize, 0)
                val codeView = view?.findViewById<ImageView>(R.id.owner_access_qr_code)
                //视图存在时才显示
                if (codeView != null) {
                    codeView.setImageBitmap(bitmap)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                context?.also {
                    ErrorHandler.handle(it, e)
                }
            }
        }
    }

    private fun startCaptureActivity() {
        // CodeScanActivity scans and opens ConfirmLoginActivity itself with the scene it is given.
        startActivity(IntentUtils2.createIntent(requireContext(), CodeScanActivity::class.java, "scenceDetail" to scenceDetail))
    }

    /**
     * Camera permission is requested with code 1, which onRequestPermissionsResult turns into the
     * scan screen once granted.
     */
    private fun onCodeScanClick(any: Any) {

        if (ContextCompat.checkSelfPermission(context!!, Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), 1)
        } else {
            startCaptureActivity()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Code 1 is the camera request from onCodeScanClick and 200 the location request from
        // initViewCreated; an empty result array, as from a cancelled dialog, counts as denied.
        when (requestCode) {
            1 -> {
                if ((grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startCaptureActivity()
                } else {
                    Toast.makeText(
                        context,
                        "你拒绝了权限申请，可能无法打开相机扫码哟！",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
            200 -> {
                if ((grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    LocationHelper().startLocating(context!!, locationListener!!)
                } else {
                    Toast.makeText(
                        context,
                        "你拒绝了权限申请，可能无法定位当前小区！",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Acts only on scanRequestCode with RESULT_OK and non-null data, passing the scanned text
        // and the current scene to ConfirmLoginActivity.
        if (requestCode == scanRequestCode) {
            if (resultCode == android.app.Activity.RESULT_OK) {
                data?.also {
                    val content = it.getStringExtra(qrContentKey)
                    val qrBitmap = it.getParcelableExtra<Bitmap>(qrBitmapKey)

                    activity?.also { act ->
                        act.startActivity(
                            IntentUtils2.createIntent(
                                act,
                                ConfirmLoginActivity::class.java,
                                "scenceDetail" to scenceDetail, "QRCode" to content
                            )
                        )
                        act.overridePendingTransition(
                            com.lorvalio.core.R.anim.translation_right_in,
                            com.lorvalio.core.R.anim.translation_right_out
                        )
                    }
                }
            }
        }
    }

    /**
     * Adapts a click stream to a Consumer holding the fragment; the dialog is shown from a
     * coroutine launched on the fragment.
     */
    private class VideoDialogListener(private val fragment: EnableCardFragment): Consumer<Any> {
        override fun accept(t: Any) {
            showVideoDialog(t)
        }

        private fun showVideoDialog(any: Any) {
            CoroutineLauncher.launch(fragment) {
                HelperPlayerDialog.show(fragment.childFragmentManager, "VideoPlayerDialog")
            }
        }
    }

    private class BleOpenListener(private val fragment: EnableCardFragment): Consumer<Any> {
        override fun accept(t: Any) {
            onBleOpenClick(t)
        }

        private fun onBleOpenClick(any: Any) {
            // Without Bluetooth support only a toast is shown and no dialog opens.
            if (BluetoothUtils.isSupported()) {
                CoroutineLauncher.launch(fragment) {
                    BleOpenDoorDialog.show(fragment.childFragmentManager, "bleOpenDoorDialog")
                }
            } else {
                fragment.context?.also {
                    ToastUtils.showToast(it, "设备无蓝牙，无法操作")
                }
            }
        }
    }

    /**
     * Runs on the first global layout, once the help view is laid out, and chains the second tip
     * onto the first tip's completion callback.
     */
    private class HelpTipListener(private val fragment: EnableCardFragment) : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            val llHelp = fragment.view!!.findViewById<LinearLayout>(R.id.enable_ll_help)
            llHelp.viewTreeObserver.removeOnGlobalLayoutListener(this)
            // The offset is -35 dp converted to pixels: at density 3.0 it is -105.
            TipHelper.showTip(fragment.requireActivity(), fragment.view!!.findViewById(R.id.enable_ll_help), "点击打开使用帮助手册", -(35 * fragment.requireActivity().resources.displayMetrics.density).toInt()) {
                TipHelper.showTip(
                    fragment.requireActivity(),
                    fragment.view!!.findViewById(R.id.enable_ll_show),
                    "点击播放人脸注册演示动画",
                    0
                ) {

                }
            }
        }
    }
}
