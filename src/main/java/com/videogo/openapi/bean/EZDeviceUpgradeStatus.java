package com.videogo.openapi.bean;

/**
 * A device's firmware upgrade status (/api/device/upgrade/status).
 */
public class EZDeviceUpgradeStatus {
    private int upgradeStatus;
    /** Percent. */
    private int upgradeProgress;

    public int getUpgradeStatus() {
        return upgradeStatus;
    }

    public int getUpgradeProgress() {
        return upgradeProgress;
    }
}
