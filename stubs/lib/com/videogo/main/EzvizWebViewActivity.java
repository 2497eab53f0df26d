// Stand-in for the vendor's web activity (OAuth login, change password and cloud storage pages on
// the vendor's hosts, which are not reached here): it shows which page was asked for.
package com.videogo.main;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class EzvizWebViewActivity extends Activity {

    public static final String EXTRA_WEBVIEW_ACTION = "com.oblatix.ezopensdk.EXTRA_WEBVIEW_ACTION";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int action = getIntent().getIntExtra(EXTRA_WEBVIEW_ACTION, -1);
        String page = action == 0 ? "login, area " + getIntent().getIntExtra("Param", -1)
                : action == 3 ? "cloud storage of " + getIntent().getStringExtra("serial")
                : action == 4 ? "change password" : "unknown page " + action;
        TextView textView = new TextView(this);
        textView.setText(page);
        setContentView(textView);
    }
}
