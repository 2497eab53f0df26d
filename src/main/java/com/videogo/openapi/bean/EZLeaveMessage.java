package com.videogo.openapi.bean;

/**
 * A voice message left on a device (/api/message/leaves/get).
 */
public class EZLeaveMessage {
    private String messageId;
    private String deviceSerial;
    /** 1 read, 0 unread. */
    private int status;

    public String getMessageId() {
        return messageId;
    }

    public String getDeviceSerial() {
        return deviceSerial;
    }

    public int getStatus() {
        return status;
    }
}
