package com.videogo.openapi.bean;

/**
 * A record file stored in the cloud (/api/cloud/files/get).
 */
public class EZCloudRecordFile {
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
