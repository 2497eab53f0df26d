/*
 * Screen that hosts a ZBar QR scanner view and acts as its delegate. On a successful decode it
 * vibrates, shows the text in a toast, opens ConfirmLoginActivity with the scene detail and the
 * code, and finishes. The camera runs from onStart to onStop and is released in onDestroy.
 */
package com.lorvalio.scan.access.activity

import android.os.Bundle
import android.os.Vibrator
import android.widget.Toast
import cn.bingoogolapple.qrcode.core.QRCodeView
import cn.bingoogolapple.qrcode.zbar.ZBarView
import com.lorvalio.core.activity.BaseSwipeBackActivity
import com.lorvalio.core.util.IntentUtils2
import com.lorvalio.core.util.StatusBarUtils
import com.lorvalio.scan.access.R
import com.lorvalio.scan.access.bean.v3.ScenceDetail
import kotlinx.android.synthetic.main.activity_code_scan.*

class CodeScanActivity : BaseSwipeBackActivity(), QRCodeView.Delegate {

    // The launching intent must carry a ScenceDetail under "scenceDetail", since the non-null cast
    // throws when the extra is absent.
    private val scenceDetail: ScenceDetail by lazy {
        intent.getSerializableExtra("scenceDetail") as ScenceDetail
    }

    private var qrCodeView: QRCodeView? = null

    override fun onScanQRCodeSuccess(result: String?) {
        vibrate()
        Toast.makeText(this, result, Toast.LENGTH_SHORT).show()
        startActivity(IntentUtils2.createIntent(this, ConfirmLoginActivity::class.java, "scenceDetail" to scenceDetail, "QRCode" to result))
        overridePendingTransition(com.lorvalio.core.R.anim.translation_right_in, com.lorvalio.core.R.anim.translation_right_out)
        // Finishing removes the scanner from the back stack, so returning from the confirm screen
        // skips it.
        finish()
    }

    override fun onScanQRCodeOpenCameraError() {
        Toast.makeText(this, "错误", Toast.LENGTH_SHORT).show()
    }

    override fun initView(saved: Bundle?) {
        super.initView(saved)
        // Top padding equal to the status bar height keeps the header below the status bar.
        code_scan_head.setPadding(0, StatusBarUtils.getStatusBarHeight(this), 0, 0)
        toolBarTitle.text = "二维码扫描"
        initToolbar(toolBar)

        qrCodeView = findViewById<ZBarView>(R.id.zbarview)
        qrCodeView?.setDelegate(this)
    }

    private fun vibrate() {
        (getSystemService(VIBRATOR_SERVICE) as Vibrator).vibrate(200L)
    }

    override fun getLayoutId(): Int = R.layout.activity_code_scan

    override fun onStart() {
        super.onStart()
        // Scanning restarts on every onStart and stops in onStop, so the camera runs only while
        // the screen is visible.
        qrCodeView?.startCamera()
        qrCodeView?.showScanRect()
        qrCodeView?.startSpot()
    }

    override fun onStop() {
        qrCodeView?.stopCamera()
        super.onStop()
    }

    override fun onDestroy() {
        qrCodeView?.onDestroy()
        super.onDestroy()
    }

}
