package com.videogo.openapi.bean;

/**
 * One storage disk of a device (/api/device/format/status).
 */
public class EZStorageStatus {
    private int index;
    private String name;
    private int status;
    /** Percent. */
    private int formattingRate;

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    public int getStatus() {
        return status;
    }

    public int getFormattingRate() {
        return formattingRate;
    }
}
