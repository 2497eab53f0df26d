/*
 * Drives device Wi-Fi provisioning through a shared instance that stores the device serial, SSID
 * and password. It hands these to the EZWiFiConfigApi instance for smart config, sound-wave config
 * and Bonjour discovery, or to APWifiConfig for access-point mode. Callers must call setParams
 * before setConfigWifiCallback, because setParams clears the callback. startConfigWifi also arms a
 * one-shot timer that stops discovery after the timeout, asks the platform whether the device is
 * registered, and reports the outcome through the same callback. stopConfigWifi cancels that timer
 * and stops all three methods.
 */
package com.oblatix.opensdk.wificonfig;

import android.text.TextUtils;

import com.oblatix.opensdk.base.EZBaseCore;
import com.oblatix.opensdk.http.OblatixHttpApi;
import com.videogo.openapi.EZWifiConfigManager;
import com.videogo.openapi.bean.EZProbeDeviceInfoResult;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 配网接口实现
 */
public class EZWiFiConfigImp {
    private final static String TAG = EZWiFiConfigImp.class.getSimpleName();

    /**
     * Timeout in seconds. The registration check converts it to milliseconds, and the value is
     * passed unchanged to APWifiConfig.
     */
    private int mTimeoutsecond = 60;
    private String mDeviceSerial;
    private String mSSID;
    private String mPassword;

    private EZWiFiConfigApi mEZWiFiConfig;

    private EZWifiConfigManager.EZStartConfigWifiCallback configWifiCallback;

    private static EZWiFiConfigImp s_EZWiFiConfigImp;

    private static int STATUS_NORMAL = 0x1;// 正常．
    private static int STATUS_CONNECTING = 0x2;// 连接设备中．
    private static int STATUS_WIFI_CONNECTED = 0x3;// 设备已连接.
    private static int STATUS_PLATFORM_REGISTED = 0x4;// 设备已注册.
    private int status;
    private Timer mOvertimeTimer;

    public EZWiFiConfigImp() {
        mEZWiFiConfig = EZWiFiConfig.getInstance(EZBaseCore.s_Application);
    }

    public static EZWiFiConfigImp getInstance() {
        if (s_EZWiFiConfigImp == null) {
            s_EZWiFiConfigImp = new EZWiFiConfigImp();
        }
        return s_EZWiFiConfigImp;
    }

    public void setTimeout(int timeout) {
        this.mTimeoutsecond = timeout;
    }

    public void setConfigWifiCallback(EZWifiConfigManager.EZStartConfigWifiCallback callback) {
        configWifiCallback = callback;
    }

    public boolean setParams(String deviceSerial, String SSID, String password) {
        // Clearing the callback here means any callback set before this call is lost, so set it
        // afterwards.
        configWifiCallback = null;
        mDeviceSerial = deviceSerial;// 设备序列号
        mSSID = SSID;
        mPassword = password;
        return true;
    }

    public void setAPConfigWifiCallback(APWifiConfig.APConfigCallback callback) {
        mEZWiFiConfig.startAPConfigSearchResult(callback);
    }

    /**
     * configMode selects the methods: 0 and 1 start smart config only, 2 starts sound wave only,
     * and 3 starts both (for 3, 3 >> 1 == 1 and 3 ^ 2 == 1). Bonjour discovery always starts.
     */
    public void startConfigWifi(int configMode) {
        mEZWiFiConfig.setParams(mDeviceSerial, mSSID, mPassword);
        status = STATUS_NORMAL;

        if ((configMode >> 1 == 1)) {
            mEZWiFiConfig.startSoundWaveConfig();
        }

        if (configMode == 0 || configMode == 1 || ((configMode ^ 2) == 1)) {
            mEZWiFiConfig.startSmartConfig();
        }

        // The current callback field is read each time a device is found, so a callback set after
        // this call still receives Bonjour results.
        mEZWiFiConfig.startBonjourResult(new EZWiFiConfigApi.BanjourDeviceFoundListener() {

            @Override
            public void onDeviceFound(BanjourDeviceInfo deviceInfo) {
                if (configWifiCallback != null) {
                    configWifiCallback.onStartConfigWifiCallback(deviceInfo.deviceSerial, deviceInfo.getDeviceState());
                }
            }
        });

        // 开始判断设备是否添加成功
        if (!TextUtils.isEmpty(mDeviceSerial)) {
            // The check is armed only when a serial is known. With the default 60 s it fires after
            // 60000 ms on the Timer's own thread, so the callback runs off the caller's thread.
            startOvertimeTimer(mTimeoutsecond * 1000, new Runnable() {

                @Override
                public void run() {
                    // Smart config is left running here; only stopConfigWifi stops it.
                    mEZWiFiConfig.stopBonjour();
                    mEZWiFiConfig.stopSoundWaveConfig();
                    // Blocking platform query made on the timer thread. No exception means the
                    // device is already registered.
                    EZProbeDeviceInfoResult result = OblatixHttpApi.probeDeviceInfo(mDeviceSerial, "");
                    if (result.getBaseException() == null) {
                        if (configWifiCallback != null) {
                            configWifiCallback.onStartConfigWifiCallback(mDeviceSerial, EZWifiConfigStatus.DEVICE_PLATFORM_REGISTED);
                        }
                        return;
                    } else {
                        switch (result.getBaseException().getErrorCode()) {
                            // Codes 120002 and 120029, like any other unlisted code, fall through
                            // to the TIME_OUT report below. Codes 120020, 120022 and 120024 are
                            // treated as registered.
                            case 120002:
                                break;
                            case 120020:
                                if (configWifiCallback != null) {
                                    configWifiCallback.onStartConfigWifiCallback(mDeviceSerial, EZWifiConfigStatus.DEVICE_PLATFORM_REGISTED);
                                }
                                return;
                            case 120022:
                                if (configWifiCallback != null) {
                                    configWifiCallback.onStartConfigWifiCallback(mDeviceSerial, EZWifiConfigStatus.DEVICE_PLATFORM_REGISTED);
                                }
                                return;
                            case 120024:
                                if (configWifiCallback != null) {
                                    configWifiCallback.onStartConfigWifiCallback(mDeviceSerial, EZWifiConfigStatus.DEVICE_PLATFORM_REGISTED);
                                }
                                return;
                            case 120029:
                                break;
                            default:
                                break;
                        }
                    }
                    if (configWifiCallback != null) {
                        configWifiCallback.onStartConfigWifiCallback(mDeviceSerial, EZWifiConfigStatus.TIME_OUT);
                    }
                }
            });
        }

    }

    /**
     * Uses the serial, SSID and password stored by setParams, plus the caller's verify code.
     */
    public void startAPConfigWifi(String verifyCode) {
        APWifiConfig.getInstance().setTimeOut(mTimeoutsecond);
        APWifiConfig.getInstance().startAPConfigWifiWithSsid(mSSID, mPassword, mDeviceSerial, verifyCode);
    }

    public void startAPConfigWifi(String netType, String netId, String id, boolean isBroad) {
        APWifiConfig.getInstance().setTimeOut(mTimeoutsecond);
        APWifiConfig.getInstance().startAPConfigWifiWithSsid(mSSID, mPassword, mDeviceSerial, netType, netId, id, isBroad);
    }

    public void stopAPConfigWifi() {
        APWifiConfig.getInstance().stopAPConfigWifiWithSsid();
    }

    /**
     * Cancelling the timer first keeps a pending registration check from firing after
     * configuration has been stopped.
     */
    public void stopConfigWifi() {
        if (mOvertimeTimer != null) {
            mOvertimeTimer.cancel();
            mOvertimeTimer = null;
        }
        mEZWiFiConfig.stopSmartConfig();
        mEZWiFiConfig.stopSoundWaveConfig();
        mEZWiFiConfig.stopBonjour();
    }

    /**
     * Replaces any earlier timer so at most one timeout check is pending. The task runs once,
     * after timeoutMs.
     */
    private void startOvertimeTimer(long timeoutMs, final Runnable task) {
        if (mOvertimeTimer != null) {
            mOvertimeTimer.cancel();
            mOvertimeTimer = null;
        }
        mOvertimeTimer = new Timer();
        mOvertimeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                task.run();
            }
        }, timeoutMs);
    }

}
