package com.videogo.openapi.bean;

/**
 * A record file on the device's storage (/api/sdk/device/local/video).
 */
public class EZDeviceRecordFile {
}
