/*
 * Builds a share page that renders a QR code with a logo into an image view and lets the user send
 * that image to other apps. initView pads the top bar below the status bar and sets up the
 * toolbar. It then creates the code through CoroutineLauncher and stores the result in qrBitmap. A
 * throttled click on the share text runs ShareClickHandler, which checks for external storage,
 * asks for write permission and shares qrBitmap. Sharing therefore works only once generation has
 * stored a bitmap.
 */
package com.lorvalio.scan.access.activity

import android.Manifest
import android.annotation.SuppressLint
import io.reactivex.functions.Consumer
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.lorvalio.core.activity.BaseSwipeBackActivity
import com.lorvalio.core.toast.ToastUtils
import com.lorvalio.core.dialog.showConfirmDialog
import com.lorvalio.core.util.AutoDisposeUtil
import com.lorvalio.core.util.CoroutineLauncher
import com.lorvalio.core.util.ImageViewUtil
import com.lorvalio.core.util.IntentUtils2
import com.lorvalio.core.util.QrCodeUtil
import com.lorvalio.core.util.SettingsUtil
import com.lorvalio.core.util.StatusBarUtils
import com.lorvalio.core.weight.MarqueeTextView
import com.lorvalio.scan.access.R

class ShareAppActivity : BaseSwipeBackActivity() {

    /**
     * Set only after the QR image has been created and shown. It stays null if generation throws,
     * and the share handler then shows a failure toast instead of sharing.
     */
    private var qrBitmap: Bitmap? = null //生成二维码图片

    override fun getLayoutId(): Int = R.layout.activity_share_app

    @SuppressLint("CheckResult")
    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)
        val shareAppBar = findViewById<View>(R.id.share_app_bar)
        // Top padding equal to the status bar height keeps the bar's content below the status bar.
        shareAppBar.setPadding(0, StatusBarUtils.getStatusBarHeight(this), 0, 0)

        val toolbarTitle = findViewById<MarqueeTextView>(R.id.toolBarTitle)
        toolbarTitle.text = "分享APP"

        //设置顶栏
        val toolBar = findViewById<Toolbar>(R.id.toolBar)
        initToolbar(toolBar)

        CoroutineLauncher.launch(this) {
            try {
                //生成二维码
                val background = ContextCompat.getColor(this@ShareAppActivity, R.color.white)
                val logo = BitmapFactory.decodeResource(resources, R.mipmap.logo)
                // The code is generated at size 300 on the white colour resolved above, with the
                // decoded logo passed in; any exception here is caught below and only printed.
                val qrCodeBitmap = QrCodeUtil.createQrCode(this@ShareAppActivity, "https://www.scanner.example/web/views/appdown.html", 300, background, logo)
                val qrCodeIv = findViewById<ImageView>(R.id.share_qr_code_iv)
                ImageViewUtil.setBitmap(qrCodeIv, qrCodeBitmap)
                qrBitmap = qrCodeBitmap
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        //分享
        val shareTv = findViewById<TextView>(R.id.share_send_friend)
        // Clicks pass through throttleClicks tied to this activity's scope provider, so the
        // subscription ends with that scope.
        AutoDisposeUtil.throttleClicks(shareTv, AutoDisposeUtil.scopeProvider(this)).subscribe(ShareClickHandler())
    }

    private inner class ShareClickHandler : Consumer<Unit> {
        override fun accept(unit: Unit) {
            onShareClicked(unit)
        }

        fun onShareClicked(unit: Unit) {
            val isSdCardExist = IntentUtils2.hasSdCard()
            if (isSdCardExist) {
                // Without a card, the error toast at the end is shown and no permission is asked
                // for. The first lambda, whose dialog text reports a refused storage permission,
                // asks whether to open the app settings page. The trailing lambda does the actual
                // share.
                easyRequestPermission(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), {
                    CoroutineLauncher.launch(this@ShareAppActivity) {
                        val isOpenSetUp = supportFragmentManager.showConfirmDialog("requestPermission"
                                , "存储权限被拒绝,立即到设置页面开启?")
                        //设置界面
                        if (isOpenSetUp) {
                            SettingsUtil.openAppSettings(this@ShareAppActivity)
                        }
                    }
                }) {
                    // A failure thrown by shareImage is turned into a toast saying no app to share
                    // with was found, rather than crashing the click handler.
                    try {
                        if (qrBitmap != null) {
                            IntentUtils2.shareImage(this@ShareAppActivity, qrBitmap!!)
                        } else
                            ToastUtils.showError(this@ShareAppActivity, "二维码创建失败,无法分享")
                    } catch (e: Exception) {
                        ToastUtils.showError(this@ShareAppActivity, "未找到可以分享的应用")
                        e.printStackTrace()
                    }
                }
            } else {
                ToastUtils.showError(this@ShareAppActivity, "无SD卡,无法分享")
            }
        }
    }
}
