package com.videogo.openapi.bean;

/**
 * A device's current and latest firmware version (/api/device/getVersionInfo).
 */
public class EZDeviceVersion {
}
