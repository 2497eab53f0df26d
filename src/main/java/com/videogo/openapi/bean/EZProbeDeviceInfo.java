package com.videogo.openapi.bean;

/**
 * What the cloud knows of a device serial (/api/device/searchDeviceInfo).
 */
public class EZProbeDeviceInfo {
}
