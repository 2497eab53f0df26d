package com.oblatix.opensdk.http.bean;

import java.util.List;

/**
 * A camera channel as /api/device/detail returns it, kept in CameraManager.
 */
public class CameraInfoEx {
    private String deviceSerial;
    private int cameraNo;
    private int videoLevel;
    public List<Object> videoQualityInfos;

    public String getDeviceSerial() {
        return deviceSerial;
    }

    public int getCameraNo() {
        return cameraNo;
    }

    public void setVideoLevel(int videoLevel) {
        this.videoLevel = videoLevel;
    }
}
