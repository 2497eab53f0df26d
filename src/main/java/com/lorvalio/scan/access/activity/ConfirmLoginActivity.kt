/*
 * Shows a confirmation screen for a scanned login. Confirming sends the scene id and QR code to
 * MemberApi.confirmLogin inside a coroutine, then toasts success or the server's message, and
 * finally closes the page. The close and cancel buttons just close the page. Both inputs are read
 * lazily from the launching intent the first time they are used.
 */
package com.lorvalio.scan.access.activity

import android.os.Bundle
import com.lorvalio.core.error.ErrorHandler
import com.lorvalio.core.activity.SuperActivity
import com.lorvalio.core.toast.ToastUtils
import com.lorvalio.core.util.CoroutineLauncher
import com.lorvalio.scan.access.R
import com.lorvalio.scan.access.api.MemberApi
import com.lorvalio.scan.access.bean.v3.ScenceDetail
import kotlinx.android.synthetic.main.activity_confirm_login.*
import retrofit2.HttpException

/**
 * 确认登录活动
 *
 */
class ConfirmLoginActivity : SuperActivity() {

    override fun getLayoutId(): Int = R.layout.activity_confirm_login

    /**
     * This is first read inside the try block on the first confirm click, not when the activity is
     * created. If the intent lacks a ScenceDetail under this key, the cast throws and the error
     * goes to ErrorHandler.
     */
    private val scenceDetail by lazy { intent.getSerializableExtra("scenceDetail") as ScenceDetail }

    private val qrCode by lazy { intent.getStringExtra("QRCode")}

    override fun initView(bundle: Bundle?) {
        super.initView(bundle)

        login_confirm.setOnClickListener {
            CoroutineLauncher.launch(this)  {
                try {
                    val bean = MemberApi.confirmLogin(scenceDetail.id, qrCode )
                    if(bean.code == 200) {
                        ToastUtils.showSuccess(this@ConfirmLoginActivity, "登录成功")
                    } else {
                        ToastUtils.showError(this@ConfirmLoginActivity, bean.message)
                    }

                } catch (e: Exception) {
                    when (e) {
                        is HttpException -> ErrorHandler.handle(this@ConfirmLoginActivity, e)
                        else -> ErrorHandler.handle(this@ConfirmLoginActivity, e)
                    }
                }
                // This runs after both the success branch and the catch branch, so the page closes
                // whatever the outcome of the request.
                closePage()
            }
        }

        login_close.setOnClickListener{
            closePage()
        }

        login_cancel.setOnClickListener{
            closePage()
        }

    }

}
