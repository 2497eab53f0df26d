/*
 * Shows app version details and links to the feedback, help and user agreement pages. initView
 * pads the top bar under the status bar, sets the toolbar and version text, then reads Beta's
 * upgrade info to flag a newer build. The three link rows open their activities with the same
 * right-slide transition. The update row starts a fresh upgrade check through
 * UpgradeClickListener.
 */
package com.lorvalio.scan.access.activity

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.tencent.bugly.beta.Beta
import com.lorvalio.core.activity.BaseSwipeBackActivity
import com.lorvalio.core.util.IntentUtils2
import com.lorvalio.core.util.StatusBarUtils
import com.lorvalio.core.weight.MarqueeTextView
import com.lorvalio.scan.access.R
import com.lorvalio.scan.access.utils.VersionUtil

class VersionUpdateActivity : BaseSwipeBackActivity() {

    override fun getLayoutId(): Int = R.layout.activity_version_update

    override fun initView(savedInstanceState: Bundle?) {
        val barLayout = findViewById<View>(R.id.versionBarLayout)
        barLayout.setPadding(0, StatusBarUtils.getStatusBarHeight(this), 0, 0)

        val toolbarTitle = findViewById<MarqueeTextView>(R.id.toolBarTitle)
        toolbarTitle.text = "版本信息"

        //设置顶栏
        val toolBar = findViewById<Toolbar>(R.id.toolBar)
        initToolbar(toolBar)

        //当前版本
        val currentVersion = findViewById<TextView>(R.id.current_version)
        currentVersion.text = "3.0.24"

        //检测新版本
        val upgradeInfo = Beta.getUpgradeInfo()
        // The row is highlighted only when upgrade info exists and its versionCode is strictly
        // greater than the installed one, e.g. 25 against 24. An equal code or null info leaves
        // the layout's default text and icon state.
        if (upgradeInfo != null && upgradeInfo.versionCode > VersionUtil.getVersionCode(this)) {
            findViewById<TextView>(R.id.has_version_update_tv).text = upgradeInfo.versionName
            findViewById<TextView>(R.id.has_version_update_tv).setTextColor(Color.parseColor("#F95151"))
            // Red version name text and a visible marker icon signal that an update is available.
            findViewById<ImageView>(R.id.has_new_version_iv).visibility = View.VISIBLE
        }
        //跳转意见反馈
        findViewById<LinearLayout>(R.id.version_ll_idea).setOnClickListener {
            val feedbackIntent = IntentUtils2.createIntent(this, FeedbackActivity::class.java)
            startActivity(feedbackIntent)
            overridePendingTransition(com.lorvalio.core.R.anim.translation_right_in, com.lorvalio.core.R.anim.translation_right_out)
        }
        //帮助中心
        findViewById<LinearLayout>(R.id.version_ll_help).setOnClickListener {
            val feedbackIntent = IntentUtils2.createIntent(this, HelpActivity::class.java)
            startActivity(feedbackIntent)
            overridePendingTransition(com.lorvalio.core.R.anim.translation_right_in, com.lorvalio.core.R.anim.translation_right_out)
        }
        //用户协议
        findViewById<TextView>(R.id.version_tv_agreement).setOnClickListener {
            // WebViewActivity receives the page through the "title" and "url" extras; the url
            // passed here is a relative path.
            val feedbackIntent = IntentUtils2.createIntent(this, WebViewActivity::class.java,
                    "title" to "用户协议",
                    "url" to "static/html/license.html")
            startActivity(feedbackIntent)
            overridePendingTransition(com.lorvalio.core.R.anim.translation_right_in, com.lorvalio.core.R.anim.translation_right_out)
        }
        //点击监测更新版本
        findViewById<LinearLayout>(R.id.new_version_ll).setOnClickListener(UpgradeClickListener)

    }

    /**
     * Stateless singleton listener for the update row; each tap asks Beta for a manual, non-silent
     * upgrade check.
     */
    private object UpgradeClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            Beta.checkUpgrade(true, false)
        }
    }
}
