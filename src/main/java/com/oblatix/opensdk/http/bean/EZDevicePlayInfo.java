package com.oblatix.opensdk.http.bean;

/**
 * The play details of a device (/api/device/sdk/detail).
 */
public class EZDevicePlayInfo {
    private String deviceSerial;
    private int isEncrypt;

    public String getDeviceSerial() {
        return deviceSerial;
    }

    public int getIsEncrypt() {
        return isEncrypt;
    }
}
