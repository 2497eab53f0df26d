package com.videogo.openapi.bean;

/**
 * A device's current and latest firmware version (/api/device/getVersionInfo).
 */
public class EZDeviceVersion {
    private String currentVersion;
    private String latestVersion;
    /** 1 when the latest version is not the current one, else 0. */
    private int isNeedUpgrade;

    public String getCurrentVersion() {
        return currentVersion;
    }

    public String getLatestVersion() {
        return latestVersion;
    }

    public int getIsNeedUpgrade() {
        return isNeedUpgrade;
    }
}
