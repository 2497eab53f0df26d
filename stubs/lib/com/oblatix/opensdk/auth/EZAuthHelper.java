// Stand-in for the hand-off to the vendor's own camera app (started by its URI scheme, not
// installed here): it builds the same VIEW intents and starts them when an app can take them.
package com.oblatix.opensdk.auth;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.videogo.openapi.EZAuthManager.EZAuthPlatform;

public class EZAuthHelper {

    private static final EZAuthHelper s_Helper = new EZAuthHelper();

    public static EZAuthHelper getHelper() {
        return s_Helper;
    }

    public String getScheme(EZAuthPlatform platform) {
        return "oblatix" + platform.name().toLowerCase().replace("_", "");
    }

    public void sendAuthReq(Context context, EZAuthPlatform platform) {
        send(context, platform, "auth");
    }

    public void sendOpenPageDeviceList(Context context, EZAuthPlatform platform) {
        send(context, platform, "devicelist");
    }

    public void sendOpenPageAlarmList(Context context, EZAuthPlatform platform) {
        send(context, platform, "alarmlist");
    }

    private void send(Context context, EZAuthPlatform platform, String page) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getScheme(platform) + "://" + page));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (!context.getPackageManager().queryIntentActivities(intent, 0).isEmpty()) {
            context.startActivity(intent);
        }
    }
}
