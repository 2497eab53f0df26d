package com.videogo.openapi;

import com.oblatix.opensdk.wificonfig.EZWifiConfigStatus;

/**
 * Wi-Fi provisioning types of the public API.
 */
public class EZWifiConfigManager {

    /** Reports each state a device reaches while it is being put on Wi-Fi. */
    public interface EZStartConfigWifiCallback {
        void onStartConfigWifiCallback(String deviceSerial, EZWifiConfigStatus status);
    }
}
