// Stand-in for the Wi-Fi provisioning library's Bonjour result (a device seen on the local network,
// not available here).
package com.oblatix.opensdk.wificonfig;

public class BanjourDeviceInfo {

    public String deviceSerial;
    private final EZWifiConfigStatus mDeviceState;

    public BanjourDeviceInfo(String deviceSerial, EZWifiConfigStatus deviceState) {
        this.deviceSerial = deviceSerial;
        this.mDeviceState = deviceState;
    }

    public EZWifiConfigStatus getDeviceState() {
        return mDeviceState;
    }
}
