package com.oblatix.opensdk.http.bean;

/**
 * A record file found by alarm id or time (/api/lapp/video/by/*).
 */
public class EZRecordFile {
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
