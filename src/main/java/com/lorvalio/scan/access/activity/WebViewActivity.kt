/*
 * Shows a backend page in a WebView with a transparent background, with the title taken from the
 * intent's "title" extra. Every link the page follows is loaded in the same WebView, and the back
 * key walks the WebView history before it closes the screen.
 */
package com.lorvalio.scan.access.activity

import android.graphics.Color
import android.net.http.SslError
import android.os.Bundle
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.widget.Toolbar
import com.lorvalio.core.activity.BaseSwipeBackActivity
import com.lorvalio.core.util.StatusBarUtils
import com.lorvalio.core.weight.MarqueeTextView
import com.lorvalio.scan.access.R
import com.lorvalio.scan.access.api.ApiClient

class WebViewActivity : BaseSwipeBackActivity() {
    override fun getLayoutId(): Int {
        return R.layout.activity_web_view
    }

    override fun initView(savedInstanceState: Bundle?) {
        val appBarLayout = findViewById<View>(R.id.appBarLayout)
        appBarLayout.setPadding(0, StatusBarUtils.getStatusBarHeight(this), 0, 0)
        val toolBarTitle = findViewById<MarqueeTextView>(R.id.toolBarTitle)
        toolBarTitle.text = intent.getStringExtra("title")
        val toolBar = findViewById<Toolbar>(R.id.toolBar)
        initToolbar(toolBar)
        findViewById<WebView>(R.id.web_view).setBackgroundColor(Color.TRANSPARENT)
        // The "url" extra is a path appended to the backend's address, and a missing extra adds the literal
        // text "null".
        findViewById<WebView>(R.id.web_view).loadUrl(ApiClient.baseUrl + intent.getStringExtra("url"))
        findViewById<WebView>(R.id.web_view).webViewClient = object : WebViewClient() {

            // Loading the URL here and returning true keeps navigation inside this WebView instead
            // of handing links to another app.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                findViewById<WebView>(R.id.web_view).loadUrl(url)
                return true
            }

            override fun onReceivedSslError(
                view: WebView?,
                handler: SslErrorHandler,
                error: SslError?
            ) {
                handler.cancel() // 证书错误时取消加载
            }
        }
        // The toolbar's navigation button closes the page directly, skipping the WebView history
        // that the back key steps through.
        toolBar.setNavigationOnClickListener {
            closePage()
        }
    }

    /**
     * Back steps through the pages visited in the WebView and leaves the screen only when there is
     * no earlier page.
     */
    override fun onBackPressed() {
        if (findViewById<WebView>(R.id.web_view).canGoBack()) {
            findViewById<WebView>(R.id.web_view).goBack()
        } else {
            super.onBackPressed()
        }
    }
}
