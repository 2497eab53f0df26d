package com.videogo.openapi.bean;

/**
 * What the cloud knows of a device serial (/api/device/searchDeviceInfo).
 */
public class EZProbeDeviceInfo {
    private String deviceSerial;
    private int status;

    public String getDeviceSerial() {
        return deviceSerial;
    }

    public int getStatus() {
        return status;
    }
}
