/*
 * Shows a feedback screen that offers four contact channels, each read from the screen's own text
 * views. The email and QQ values are copied to the clipboard with a toast, and the website text is
 * opened through an ACTION_VIEW intent. The phone number is dialed only through a CALL_PHONE
 * permission request. The status-bar height is added as top padding so the bar layout sits below
 * the system status bar.
 */
package com.lorvalio.scan.access.activity

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import com.lorvalio.core.activity.BaseSwipeBackActivity
import com.lorvalio.core.toast.ToastUtils
import com.lorvalio.core.util.StatusBarUtils
import com.lorvalio.scan.access.R
import kotlinx.android.synthetic.main.activity_feed_back.*

/**
 * 意见反馈
 *
 */
class FeedbackActivity : BaseSwipeBackActivity() {

    override fun getLayoutId(): Int = R.layout.activity_feed_back

    override fun initView(bundle: Bundle?) {

        feedBarLayout.setPadding(0, StatusBarUtils.getStatusBarHeight(this), 0, 0)
        toolBarTitle.text = "意见反馈"
        initToolbar(toolBar)

        feed_iv_email.setOnClickListener{
            copyToClipboard(feed_tv_email.text.toString());
            ToastUtils.showInfo(this, "邮箱已复制到粘贴板");
        }

        feed_iv_qq.setOnClickListener{
            copyToClipboard(feed_tv_qq.text.toString());
            ToastUtils.showInfo(this, "QQ已复制到粘贴板");
        }

        feed_iv_net.setOnClickListener{
            openUrl(feed_tv_net.text.toString());
        }

        feed_iv_phone.setOnClickListener(CallPermissionClickListener(this))

    }

    private fun openUrl(webUrl:String) {
        val intent = Intent();
        intent.action = Intent.ACTION_VIEW;
        intent.data = Uri.parse(webUrl);
        startActivity(intent);
    }

    private fun dialPhone(phoneNum:String) {
        // ACTION_CALL places the call directly instead of opening the dialer, and Android gates it
        // behind CALL_PHONE, so this method is reached only through the permission request in
        // CallPermissionClickListener.
        val intent = Intent(Intent.ACTION_CALL);
        val data = "tel:$phoneNum";
        intent.data = Uri.parse(data);
        startActivity(intent);
    }

    private fun copyToClipboard(message: String) {
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("Label", message)
        // This replaces the current primary clip, so only the most recently copied value stays on
        // the clipboard.
        clipboard.setPrimaryClip(clip)
    }

    //打电话权限
    private class CallPermissionClickListener(private val activity:FeedbackActivity) : View.OnClickListener {
        override fun onClick(v: View?) {
            // The first lambda toasts that the permission must be granted. The second reads the
            // number from feed_tv_phone when it runs, not when the listener is built.
            activity.easyRequestPermission(arrayOf(Manifest.permission.CALL_PHONE), {
                ToastUtils.showError(activity, "必须先授权拨打电话权限");
            }, {
                activity.dialPhone(activity.feed_tv_phone.text.toString());
            })
        }
    }

}
