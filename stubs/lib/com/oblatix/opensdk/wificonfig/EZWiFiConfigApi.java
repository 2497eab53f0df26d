// Stand-in for the Wi-Fi provisioning library's interface (smart config, sound wave and Bonjour
// discovery over the phone's radio, not served): the calls EZWiFiConfigImp makes.
package com.oblatix.opensdk.wificonfig;

public interface EZWiFiConfigApi {

    /** A device found on the local network by Bonjour. */
    interface BanjourDeviceFoundListener {
        void onDeviceFound(BanjourDeviceInfo deviceInfo);
    }

    void setParams(String deviceSerial, String ssid, String password);

    void startSoundWaveConfig();

    void stopSoundWaveConfig();

    void startSmartConfig();

    void stopSmartConfig();

    void startBonjourResult(BanjourDeviceFoundListener listener);

    void stopBonjour();

    void startAPConfigSearchResult(APWifiConfig.APConfigCallback callback);
}
