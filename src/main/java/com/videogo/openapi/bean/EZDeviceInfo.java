package com.videogo.openapi.bean;

/**
 * A device of the account, as the device list and device info return it.
 */
public class EZDeviceInfo {
    private String deviceSerial;
    private String deviceName;
    /** 1 armed, 0 disarmed (EZConstants.EZDefenceStatus). */
    private int defence;

    public String getDeviceSerial() {
        return deviceSerial;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public int getDefence() {
        return defence;
    }
}
