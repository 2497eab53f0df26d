/*
 * Before API 11, onPageStarted runs shouldOverrideUrlLoading itself and stops loading when it
 * returns true; otherwise subclasses hear about the start through onPageStartedCompat, as
 * onPageStarted is final.
 */
package com.oblatix.opensdk.auth;

import android.graphics.Bitmap;
import android.os.Build;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class CompatWebViewClient extends WebViewClient {
    @Override
    public final void onPageStarted(WebView view, final String url, Bitmap favicon) {
        // 低于API 11时在此处调用shouldOverrideUrlLoading()，需要拦截时停止加载
        boolean handleLoadUrl = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && shouldOverrideUrlLoading(view, url);
        if (!handleLoadUrl) {
            onPageStartedCompat(view, url, favicon);
        } else {
            view.stopLoading();
        }
    }

    /**
     * Empty by default; called only for loads that were not stopped.
     */
    public void onPageStartedCompat(WebView view, final String url, Bitmap favicon) {

    }
}
