/*
 * Shows a visitor's pass (scene address, house location, expiry time and a QR code built from the
 * visitor's code) and lets the user share it as an image. The visitor and the optional scene are
 * both read lazily from the launching intent. initView styles the toolbar and shows the send
 * button only before expiry. It then wires a throttled click handler and calls updateInfoViews,
 * which posts generateQrCode so it runs after layout. The QR bitmap, once created, is kept in a
 * field that the click handler checks before it asks for storage permission and shares a snapshot
 * of the pass layout.
 */
package com.lorvalio.scan.access.activity

import android.Manifest
import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.lorvalio.core.activity.BaseSwipeBackActivity
import com.lorvalio.core.dialog.showConfirmDialog
import com.lorvalio.core.toast.ToastUtils
import com.lorvalio.core.util.AutoDisposeUtil
import com.lorvalio.core.util.CoroutineLauncher
import com.lorvalio.core.util.ImageViewUtil
import com.lorvalio.core.util.IntentUtils2
import com.lorvalio.core.util.QrCodeUtil
import com.lorvalio.core.util.SettingsUtil
import com.lorvalio.core.util.StatusBarUtils
import com.lorvalio.core.weight.MarqueeTextView
import com.lorvalio.scan.access.R
import com.lorvalio.scan.access.bean.v3.ScenceDetail
import com.lorvalio.scan.access.bean.v3.VisitorBean
import com.lorvalio.scan.access.utils.DateUtils
import io.reactivex.functions.Consumer

class VisitorQrCodeActivity : BaseSwipeBackActivity() {
    /**
     * The launching intent must carry a VisitorBean under this key; the non-null cast throws on
     * first access if the extra is missing or of another type.
     */
    private val visitorBean: VisitorBean by lazy { intent.getSerializableExtra("visitorBean") as VisitorBean }
    // SceneHome starts this screen with the visitor only, so the scene may be absent.
    private val scenceDetail: ScenceDetail? by lazy { intent.getSerializableExtra("scenceDetail") as? ScenceDetail }
    /**
     * Set only after the QR code has been drawn; while it is null, the send action shows a toast
     * instead of sharing.
     */
    private var qrCodeBitmap: Bitmap? = null
    override fun getLayoutId(): Int {
        return R.layout.activity_visitor_qr_code
    }

    override fun initView(savedInstanceState: Bundle?) {
        val toolBar = findViewById<Toolbar>(R.id.toolBar)
        initToolbar(toolBar)
        val toolBarTitle = findViewById<MarqueeTextView>(R.id.toolBarTitle)
        toolBarTitle.text = "访客二维码"
        findViewById<ImageView>(R.id.title_iv_back).setBackgroundResource(R.mipmap.code_back)
        val appBarLayout = findViewById<View>(R.id.appBarLayout)
        appBarLayout.setPadding(0, StatusBarUtils.getStatusBarHeight(this), 0, 0)
        findViewById<View>(R.id.appBarLayout).setBackgroundColor(
            ContextCompat.getColor(
                this,
                R.color.qrcode_bg_color
            )
        )
        findViewById<MarqueeTextView>(R.id.toolBarTitle).setTextColor(
            ContextCompat.getColor(
                this,
                R.color.white
            )
        )
        findViewById<TextView>(R.id.right_text_btn).setTextColor(
            ContextCompat.getColor(
                this,
                R.color.white
            )
        )

        // The send button is revealed only while the current time is before the visitor's invalid
        // date; otherwise its visibility is left as the layout declares it.
        if (System.currentTimeMillis() < DateUtils.toMillis(visitorBean.invalidDate, true)) {
            val rightBtn = findViewById<TextView>(R.id.right_text_btn)
            rightBtn.visibility = View.VISIBLE
            rightBtn.text = getString(R.string.send)
        }

        val rightBtn = findViewById<TextView>(R.id.right_text_btn)
        // The click stream is subscribed whether or not the button was made visible; it is
        // throttled and bound to this activity's scope.
        AutoDisposeUtil.throttleClicks(rightBtn, AutoDisposeUtil.scopeProvider(this)).subscribe(object :
                Consumer<Unit> {
                @SuppressLint("CheckResult")
                override fun accept(unit: Unit) {
                    if (qrCodeBitmap != null) {
                        if (IntentUtils2.hasSdCard()) {
                            // The first callback asks in a confirm dialog whether to open the
                            // app's settings page, and opens it if the user confirms; the second
                            // callback renders and shares the pass.
                            easyRequestPermission(
                                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), {
                                    CoroutineLauncher.launch(this@VisitorQrCodeActivity) {
                                        if (supportFragmentManager.showConfirmDialog(
                                                "requestPermission",
                                                "存储权限被拒绝,立即到设置页面开启?"
                                            )
                                        ) {
                                            SettingsUtil.openAppSettings(
                                                this@VisitorQrCodeActivity
                                            )
                                        }
                                    }
                                }, {
                                    try {
                                        val shareImage =
                                            findViewById<ConstraintLayout>(R.id.share_image)
                                        // The shared image is a snapshot of the whole share_image
                                        // layout, not the QR bitmap alone, so the address and
                                        // expiry text go out with the code.
                                        val bitmap = ImageViewUtil.viewToBitmap(shareImage)
                                        IntentUtils2.shareImage(
                                            this@VisitorQrCodeActivity,
                                            bitmap
                                        )
                                    } catch (e: Exception) {
                                        // Any exception from rendering or sharing is reported with
                                        // the same toast, which says no app was found to share
                                        // with.
                                        ToastUtils.showToast(
                                            this@VisitorQrCodeActivity,
                                            "未找到可以分享的应用"
                                        )
                                        e.printStackTrace()
                                    }
                                }
                            )
                        } else {
                            ToastUtils.showToast(this@VisitorQrCodeActivity, "无SD卡,无法分享")
                        }
                    } else {
                        ToastUtils.showToast(this@VisitorQrCodeActivity, "二维码创建失败,无法分享")
                    }
                }
            })

        // 调用函数设置地址信息
        updateInfoViews()
    }

    @SuppressLint("SetTextI18n")
    private fun updateInfoViews() {
        // House locations separated by commas are put on separate lines, so "Block 1,Room 2" shows
        // as two lines under the scene line.
        findViewById<TextView>(R.id.visitor_address_tv).text =
            "${scenceDetail?.address}——${scenceDetail?.name}\n${visitorBean.houseLocationName?.replace(",", "\n")}"
        findViewById<TextView>(R.id.validate_time_tv).text = "过期时间：${visitorBean.invalidDate}"
        val imageView = findViewById<ImageView>(R.id.user_qr_code_image)
        // Deferred with post so that generateQrCode reads the image view's measured width after
        // layout rather than before it, and the bitmap is created at the displayed width.
        imageView.post {
            generateQrCode()
        }
    }

    private fun generateQrCode() {
        val qrCodeContent = visitorBean.visitQrCode
        val imageView = findViewById<ImageView>(R.id.user_qr_code_image)
        //获取动态计算后的图片宽度
        val qrCodeWidth = imageView.measuredWidth
        CoroutineLauncher.launch(this) {
            try {
                val qrCodeBitmap = QrCodeUtil.createQrCode(
                    this@VisitorQrCodeActivity,
                    qrCodeContent!!,
                    qrCodeWidth,
                )
                ImageViewUtil.setBitmap(imageView, qrCodeBitmap)
                // Assigned only after the bitmap is shown in the view; this assignment is what
                // lets the click handler go on to sharing.
                this@VisitorQrCodeActivity.qrCodeBitmap = qrCodeBitmap
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
