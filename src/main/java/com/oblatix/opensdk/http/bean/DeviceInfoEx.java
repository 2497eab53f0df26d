package com.oblatix.opensdk.http.bean;

/**
 * A device as /api/device/detail returns it, kept in DeviceManager.
 */
public class DeviceInfoEx {
    private String deviceSerial;
    private String userName;
    private long timeStamp;

    public String getDeviceSerial() {
        return deviceSerial;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }
}
