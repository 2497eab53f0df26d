// Stand-in for the Wi-Fi provisioning library (smart config, sound wave and Bonjour over the phone's
// radio, not available here): the device being provisioned "joins" as soon as a method runs and is
// then found by Bonjour.
package com.oblatix.opensdk.wificonfig;

import android.content.Context;
import android.text.TextUtils;

public class EZWiFiConfig implements EZWiFiConfigApi {

    private static EZWiFiConfig s_Instance;

    private String mDeviceSerial;
    private boolean mSmartConfig;
    private boolean mSoundWave;
    private BanjourDeviceFoundListener mListener;

    public static synchronized EZWiFiConfig getInstance(Context context) {
        if (s_Instance == null) {
            s_Instance = new EZWiFiConfig();
        }
        return s_Instance;
    }

    @Override
    public void setParams(String deviceSerial, String ssid, String password) {
        mDeviceSerial = deviceSerial;
    }

    @Override
    public void startSoundWaveConfig() {
        mSoundWave = true;
    }

    @Override
    public void stopSoundWaveConfig() {
        mSoundWave = false;
    }

    @Override
    public void startSmartConfig() {
        mSmartConfig = true;
    }

    @Override
    public void stopSmartConfig() {
        mSmartConfig = false;
    }

    @Override
    public void startBonjourResult(BanjourDeviceFoundListener listener) {
        mListener = listener;
        if ((mSmartConfig || mSoundWave) && !TextUtils.isEmpty(mDeviceSerial)) {
            listener.onDeviceFound(new BanjourDeviceInfo(mDeviceSerial, EZWifiConfigStatus.DEVICE_WIFI_CONNECTED));
        }
    }

    @Override
    public void stopBonjour() {
        mListener = null;
    }

    @Override
    public void startAPConfigSearchResult(APWifiConfig.APConfigCallback callback) {
        APWifiConfig.getInstance().setCallback(callback);
    }
}
