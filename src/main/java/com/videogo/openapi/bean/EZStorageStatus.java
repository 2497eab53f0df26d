package com.videogo.openapi.bean;

/**
 * One storage disk of a device (/api/device/format/status).
 */
public class EZStorageStatus {
}
