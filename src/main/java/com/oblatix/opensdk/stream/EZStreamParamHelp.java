package com.oblatix.opensdk.stream;

/**
 * Which device and camera a stream is taken from.
 */
public class EZStreamParamHelp {
    private final String deviceSerial;
    private final int cameraNo;

    public EZStreamParamHelp(String deviceSerial, int cameraNo) {
        this.deviceSerial = deviceSerial;
        this.cameraNo = cameraNo;
    }

    public String getDeviceSerial() {
        return deviceSerial;
    }

    public int getCameraNo() {
        return cameraNo;
    }
}
