package com.oblatix.opensdk.wificonfig;

/**
 * States of a device being put on Wi-Fi.
 */
public enum EZWifiConfigStatus {
    DEVICE_WIFI_CONNECTED,
    DEVICE_PLATFORM_REGISTED,
    TIME_OUT
}
