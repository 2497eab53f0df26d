/*
 * Starts up and tears down the SDK's shared pieces. initSDK stores the context and app key in
 * static fields and sets up the database manager. It starts log upload only in the main process,
 * initialises the stream module if that class is present, and triggers a background configuration
 * fetch. Finally it registers a receiver that keeps the current network type name updated.
 * releaseSDK removes that receiver through the stored context, so it must come after initSDK.
 * Login state, cache clearing and the logging switch defer to the optional modules resolved by
 * EZBaseCoreCallBack.
 */
package com.oblatix.opensdk.base;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import com.oblatix.opensdk.base.data.CameraManager;
import com.oblatix.opensdk.base.data.DeviceManager;
import com.oblatix.opensdk.base.data.EZDatabaseHelper;
import com.oblatix.opensdk.base.data.EZDatabaseManager;
import com.oblatix.opensdk.base.ezdclog.EZDcLogManager;

public class EZBaseCore {
    private static final String TAG = "EZBaseCoreManager";

    public static final String VERSION = "v5.0.0.20180731";

    /**
     * Created eagerly when the class loads. The package-private constructor sends code in other
     * packages through getInstance.
     */
    private static EZBaseCore mInstance = new EZBaseCore();

    public static EZBaseCore getInstance() {
        return mInstance;
    }
    /**
     * 是否打印，true打印，false不打印
     */
    public static boolean LOGGING = false;

    /**
     * 应用程序的context
     */
    public static Context s_Application;

    /**
     * 应用程序的key
     */
    public static String s_mAppKey;

    /**
     * 当前的网络类型，wifi或mobile或unknow
     */
    public static String s_NetType = "UNKNOWN";

    /**
     * 网络监听的receiver
     */
    private NetworkReceiver mReceiver;


    EZBaseCore() {
    }

    /**
     * Compares this process's name with the package name, ignoring case. For example, a process
     * named "<package>:remote" gives false. When no name is found or anything throws, the answer
     * is true, so only a process positively identified as secondary skips log upload.
     */
    private boolean isAppMainProcess(Context context) {
        try {
            int pid = android.os.Process.myPid();
            Log.i(TAG, "isAppMainProcess pid = " + pid);
            String processName = getAppNameByPID(context, pid);
            if (TextUtils.isEmpty(processName)){
                //默认返回true
                return true;
            }
            return context.getPackageName().equalsIgnoreCase(processName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Scans the running-process list for the matching pid and returns an empty string when none
     * matches.
     */
    private String getAppNameByPID(Context context, int pid) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
            if (processInfo.pid == pid) {
                return processInfo.processName;
            }
        }
        return "";
    }

    /**
     * 初始化SDK
     *
     * @param context
     * @param appKey
     */
    public void initSDK(Context context, String appKey) {
        // These static fields are read later by releaseSDK, PermissionUtil and the network
        // receiver path, so they are set before anything else.
        s_Application = context;
        s_mAppKey = appKey;

        // The database helper gets the application context, which lives as long as the process.
        EZDatabaseManager.initializeInstance(new EZDatabaseHelper(context.getApplicationContext()));

        // Log upload happens only in the main process, and only when the log module is loaded and
        // returns a non-empty source directory.
        if (isAppMainProcess(context)) {
            if (EZBaseCoreCallBack.getXLogCallBack() != null) {
                String srcLogDirName = EZBaseCoreCallBack.getXLogCallBack().initLogParams(context.getApplicationContext(), appKey);
                if (!TextUtils.isEmpty(srcLogDirName)) {
                    EZDcLogManager.getInstance().uploadLogFiles(context.getApplicationContext(), appKey, srcLogDirName);
                }
            }
        }

        if (EZBaseCoreCallBack.getEZStreamCallBack() != null){
            EZBaseCoreCallBack.getEZStreamCallBack().initEZStream();
        }

        // Fires the configuration fetch without waiting; the returned value, null or cached, is
        // ignored.
        EZBaseConfig.getEZSDKConfigurationSync();
        // Guarding on mReceiver keeps repeated initSDK calls from registering a second receiver.
        if (null == mReceiver) {
            mReceiver = new NetworkReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

            context.registerReceiver(mReceiver, intentFilter);
        }
    }

    /**
     * 重载方法，是否启用vtdu强制p2p转发
     *
     * @param enable 是否启用
     */
    public void enableP2P(boolean enable) {
        EZBaseConfig.setEnableP2p(enable);
    }



    /**
     * 退出时调用释放SDK
     */
    public void releaseSDK() {
        // Unregisters through s_Application, which initSDK set to the context used for
        // registration. Clearing mReceiver lets a later initSDK register again.
        if (null != mReceiver) {
            s_Application.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    /**
     * 获取终端标识
     * @return
     */
    public String getTerminalId(){
        return SharedPreferencesUtils.getTerminalId();
    }

    /**
     * 是否登陆成功
     *
     * @return true，如果登陆成功；false，如果未登录。
     */
    public boolean isLogin() {
        // Logged in means the auth class could be loaded and reports a non-empty access token.
        return (EZBaseCoreCallBack.getAuthCallBack() != null &&
                !TextUtils.isEmpty(EZBaseCoreCallBack.getAuthCallBack().getAccessToken()));
    }


    /**
     * Drops cached cameras and devices and, if the stream module is present, its stream token; the
     * access token is not touched here.
     */
    public void clearCacheData() {
        LogUtil.i(TAG, "Enter clearCacheData: ");

        // 清除摄像头
        CameraManager.getInstance().clearCamera();
        // 设备
        DeviceManager.getInstance().clearDevice();

        if (EZBaseCoreCallBack.getEZStreamCallBack() != null){
            EZBaseCoreCallBack.getEZStreamCallBack().clearEZStreamToken();
        }

    }

    /**
     * 用于输出SDK日志，供调试用，请在初始化之前使用
     *
     * @param logging true:日志在控制台打印，false:不打印日志，默认为false
     */
    public void showSDKLog(boolean logging) {
        // LOGGING gates LogUtil's fallback debug, verbose and warning output only when no XLog
        // implementation is loaded. With one loaded, enabling logging also calls setDebug on it,
        // and passing false does not undo that call.
        LOGGING = logging;
        if (LOGGING && EZBaseCoreCallBack.getXLogCallBack() != null) {
            EZBaseCoreCallBack.getXLogCallBack().setDebug();
        }
    }

    /*
     * 获取SDK版本
     *
     * @return
     */
    public String getVersion() {
        return VERSION;
    }

    /**
     * 网络改变的receiver
     *
     */
    private class NetworkReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on every Wi-Fi state, network state or connectivity broadcast and overwrites
            // the shared s_NetType with the current type name.
            s_NetType = Utils.getNetTypeName(context);
        }
    }

}
