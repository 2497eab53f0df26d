// Stand-in for the Wi-Fi provisioning library's AP mode (joining the device's own hotspot, not
// available here): the device takes the network at once and the callback is told.
package com.oblatix.opensdk.wificonfig;

public class APWifiConfig {

    /** Outcome of AP-mode provisioning. */
    public interface APConfigCallback {
        void onSuccess();

        void onErrorInfo(int code, String description);
    }

    private static final APWifiConfig s_Instance = new APWifiConfig();

    private APConfigCallback mCallback;
    private int mTimeOutSeconds;

    public static APWifiConfig getInstance() {
        return s_Instance;
    }

    void setCallback(APConfigCallback callback) {
        mCallback = callback;
    }

    public void setTimeOut(int seconds) {
        mTimeOutSeconds = seconds;
    }

    public void startAPConfigWifiWithSsid(String ssid, String password, String deviceSerial, String verifyCode) {
        report(ssid, deviceSerial);
    }

    public void startAPConfigWifiWithSsid(String ssid, String password, String deviceSerial, String netType,
                                          String netId, String id, boolean isBroad) {
        report(ssid, deviceSerial);
    }

    public void stopAPConfigWifiWithSsid() {
    }

    private void report(String ssid, String deviceSerial) {
        if (mCallback == null) {
            return;
        }
        if (ssid == null || deviceSerial == null) {
            mCallback.onErrorInfo(400002, "ssid and device serial are needed");
        } else {
            mCallback.onSuccess();
        }
    }
}
