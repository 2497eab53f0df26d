package com.videogo.openapi.bean;

/**
 * A record file on the device's storage (/api/sdk/device/local/video).
 */
public class EZDeviceRecordFile {
    private String alarmId;
    private String startTime;
    private String endTime;

    public String getAlarmId() {
        return alarmId;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }
}
