package com.videogo.openapi.bean;

/**
 * A device's DDNS entry (/api/lapp/ddns/*).
 */
public class EZHiddnsDeviceInfo {
}
