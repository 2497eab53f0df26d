/*
 * Holds process-wide SDK settings: fallback API and auth server addresses, a P2P switch, and a
 * lazily fetched server configuration. The address getters prefer the domain reported by the auth
 * module's callback. They fall back to the custom URL only when no callback is loaded or it
 * reports an empty domain. The configuration is cached in a volatile field. One getter fetches it
 * on the calling thread, and the other queues the fetch on a pool thread and returns at once.
 */
package com.oblatix.opensdk.base;

import android.text.TextUtils;

import com.oblatix.opensdk.http.OblatixHttpApi;
import com.oblatix.opensdk.http.bean.EZSDKConfiguration;
import com.videogo.exception.BaseException;

public class EZBaseConfig {
    private static String CUSTOM_SERVER_URL = "";
    private static String CUSTOM_AUTH_SERVER_URL = "";


    private static volatile EZSDKConfiguration mEZSDKConfiguration;

    public static void setServerUrl(String serverUrl, String authServerUrl) {
        CUSTOM_SERVER_URL = serverUrl;
        CUSTOM_AUTH_SERVER_URL = authServerUrl;
    }

    /**
     * Changes only the API address; the auth address keeps whatever setServerUrl last stored.
     */
    public static void setApiUrl(String serverUrl) {
        CUSTOM_SERVER_URL = serverUrl;
    }

    private static boolean ENABLE_P2P = false;

    public static void setEnableP2p(boolean enableP2p) {
        ENABLE_P2P = enableP2p;
    }

    public static boolean isEnableP2p() {
        return ENABLE_P2P;
    }

    /**
     * Example: with an auth callback that returns an empty area domain and a URL stored by
     * setServerUrl, that URL is returned. With no auth class and no custom URL, the result is the
     * empty string.
     */
    public static String getServAddr() {
        String servAddr = "";
        if (EZBaseCoreCallBack.getAuthCallBack() != null) {
            servAddr = EZBaseCoreCallBack.getAuthCallBack().getAreaDomain();
        }
        if (TextUtils.isEmpty(servAddr)) {
            servAddr = CUSTOM_SERVER_URL;
        }
        return servAddr;
    }

    public static String getOAuthServAddr(){
        String servAddr = "";
        if (EZBaseCoreCallBack.getAuthCallBack() != null){
            servAddr = EZBaseCoreCallBack.getAuthCallBack().getAuthDomain();
        }
        if (TextUtils.isEmpty(servAddr)){
            servAddr = CUSTOM_AUTH_SERVER_URL;
        }
        return servAddr;
    }

    public static void setEZSDKConfiguration(EZSDKConfiguration configuration){
        mEZSDKConfiguration = configuration;
    }

    /**
     * Returns the cached configuration, or null on a miss. A miss queues a background fetch that
     * fills the cache for later calls, so this call still gets null even when that fetch succeeds.
     * Every miss before the cache is filled queues another fetch.
     */
    public static EZSDKConfiguration getEZSDKConfigurationSync(){
        if(mEZSDKConfiguration != null)
            return mEZSDKConfiguration;

        ThreadPoolUtils.getFixedThreadPoolRun().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    mEZSDKConfiguration = OblatixHttpApi.getConfiguration();
                } catch (BaseException e) {
                    e.printStackTrace();
                }
            }
        });
        return null;
    }

    /**
     * Performs the network request on the caller's thread when nothing is cached. On a
     * BaseException it prints the trace and returns null, and the next call tries again.
     */
    public static EZSDKConfiguration getEZSDKConfiguration(){

        if(mEZSDKConfiguration != null)
            return mEZSDKConfiguration;

        try {
            mEZSDKConfiguration = OblatixHttpApi.getConfiguration();
        } catch (BaseException e) {
            e.printStackTrace();
        }

        return mEZSDKConfiguration;
    }
}
