package com.videogo.openapi.bean;

/**
 * A device's firmware upgrade status (/api/device/upgrade/status).
 */
public class EZDeviceUpgradeStatus {
}
