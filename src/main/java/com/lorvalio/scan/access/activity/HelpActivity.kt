/*
 * Shows a help screen that only sets up its toolbar: the app bar is padded down by the status-bar
 * height, and the title is set to bold before initToolbar wires the bar.
 */
package com.lorvalio.scan.access.activity

import android.os.Bundle
import com.lorvalio.core.activity.BaseSwipeBackActivity
import com.lorvalio.core.util.StatusBarUtils
import com.lorvalio.scan.access.R
import kotlinx.android.synthetic.main.activity_help.*

/**
 * 帮助
 *
 */
class HelpActivity : BaseSwipeBackActivity() {

    override fun getLayoutId(): Int = R.layout.activity_help

    override fun initView(bundle: Bundle?) {
        super.initView(bundle)

        appBarLayout.setPadding(0, StatusBarUtils.getStatusBarHeight(this), 0, 0)

        toolBarTitle.text = "帮助"
        toolBarTitle.paint.isFakeBoldText = true

        initToolbar(toolBar)
    }

}
