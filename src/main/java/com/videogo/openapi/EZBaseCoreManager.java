/*
 * Static entry points that set up and drive the shared base core. initSDK stores the API and auth
 * server URLs in EZBaseConfig, then passes the context and app key to the EZBaseCore singleton.
 * Every other method forwards to EZBaseCore.getInstance(). getTerminalId is the only one that
 * changes a result: it hashes the core's terminal id twice before returning it.
 */
package com.videogo.openapi;

import android.content.Context;
import android.text.TextUtils;

import com.oblatix.opensdk.base.EZBaseConfig;
import com.oblatix.opensdk.base.EZBaseCore;
import com.oblatix.opensdk.base.LogUtil;
import com.oblatix.opensdk.base.MD5Util;

public class EZBaseCoreManager
{
    private static final String TAG = "EZBaseCoreManager";

    public static void initSDK(Context context, String appKey, String apiServerUrl, String authServerUrl)
    {
        // The URLs go into EZBaseConfig first, so they are already in place when
        // EZBaseCore.initSDK runs with the app key.
        EZBaseConfig.setServerUrl(apiServerUrl, authServerUrl);
        EZBaseCore.getInstance().initSDK(context, appKey);
    }

    /**
     * 使用默认服务器地址初始化SDK
     */
    public static void initSDK(Context context, String appKey)
    {
        EZBaseConfig.setServerUrl("https://open.api-host.example", "https://openauth.api-host.example");
        EZBaseCore.getInstance().initSDK(context, appKey);
    }

    public static void enableP2P(boolean isOpen)
    {
        EZBaseCore.getInstance().enableP2P(isOpen);
    }

    /**
     * 释放SDK
     */
    public static void releaseSDK()
    {
        EZBaseCore.getInstance().releaseSDK();
    }

    /**
     * 获取终端ID（两次MD5后的值）
     */
    public static String getTerminalId()
    {
        // Stays null, and is returned as null, when the core reports a null or empty id; otherwise
        // it becomes md5Crypto(md5Crypto(id)). The second isEmpty check skips the rehash only if
        // the first hash came back empty, and the debug log fires only for a non-empty result.
        String terminalId = null;

        if (!TextUtils.isEmpty(EZBaseCore.getInstance().getTerminalId())) {
            terminalId = EZBaseCore.getInstance().getTerminalId();
            terminalId = MD5Util.md5Crypto(terminalId);
        }
        if (!TextUtils.isEmpty(terminalId)) {
            terminalId = MD5Util.md5Crypto(terminalId);
        }
        if (!TextUtils.isEmpty(terminalId)) {
            LogUtil.d(TAG, "getTerminalId: " + terminalId);
        }
        return terminalId;
    }

    /**
     * 获取版本号
     */
    public static String getVersion()
    {
        return EZBaseCore.getInstance().getVersion();
    }

    /**
     * 删除SDK缓存数据
     */
    public static void clearCacheData()
    {
        EZBaseCore.getInstance().clearCacheData();
    }

    /**
     * 显示控制sdk打印log
     * @param show
     */
    public static void showSDKLog(boolean show) {
        EZBaseCore.getInstance().showSDKLog(show);
    }
}
