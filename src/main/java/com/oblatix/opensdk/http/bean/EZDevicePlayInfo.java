package com.oblatix.opensdk.http.bean;

/**
 * The play details of a device (/api/device/sdk/detail).
 */
public class EZDevicePlayInfo {
}
