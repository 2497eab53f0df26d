package com.videogo.openapi.bean;

/**
 * An alarm of a device (/api/alarm/getList).
 */
public class EZAlarmInfo {
    private String alarmId;
    private String deviceSerial;
    private int alarmType;
    /** 1 read, 0 unread. */
    private int isRead;
    private String alarmTime;

    public String getAlarmId() {
        return alarmId;
    }

    public String getDeviceSerial() {
        return deviceSerial;
    }

    public int getAlarmType() {
        return alarmType;
    }

    public int getIsRead() {
        return isRead;
    }

    public String getAlarmTime() {
        return alarmTime;
    }
}
