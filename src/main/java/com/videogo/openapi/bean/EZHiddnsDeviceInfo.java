package com.videogo.openapi.bean;

/**
 * A device's DDNS entry (/api/lapp/ddns/*).
 */
public class EZHiddnsDeviceInfo {
    private String deviceSerial;
    private String domain;
    /** 0 automatic, 1 manual. */
    private int mode;

    public String getDeviceSerial() {
        return deviceSerial;
    }

    public String getDomain() {
        return domain;
    }

    public int getMode() {
        return mode;
    }
}
