package com.videogo.openapi;

import android.content.Context;

/**
 * The SDK's entry for apps: init, log switch and access token, passed to EZBaseCoreManager and
 * EZAuthManager.
 */
public class EZOpenSDK {

    /** The camera cloud's API and auth addresses: the setting that points runs and tests elsewhere. */
    public static String apiServerUrl = "https://open.api-host.example";
    public static String authServerUrl = "https://openauth.api-host.example";

    /** The SDK keeps the context for the process's life, so it keeps the application's, not an Activity. */
    public static void initSDK(Context context, String appKey) {
        EZBaseCoreManager.initSDK(context.getApplicationContext(), appKey, apiServerUrl, authServerUrl);
    }

    public static void showSDKLog(boolean show) {
        EZBaseCoreManager.showSDKLog(show);
    }

    /** A null or empty token logs out. */
    public static void setAccessToken(String accessToken) {
        EZAuthManager.setAccessToken(accessToken);
    }
}
