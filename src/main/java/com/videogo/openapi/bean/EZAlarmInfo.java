package com.videogo.openapi.bean;

/**
 * An alarm of a device (/api/alarm/getList).
 */
public class EZAlarmInfo {
}
