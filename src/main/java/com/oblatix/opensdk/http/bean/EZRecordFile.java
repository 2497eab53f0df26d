package com.oblatix.opensdk.http.bean;

/**
 * A record file found by alarm id or time (/api/lapp/video/by/*).
 */
public class EZRecordFile {
}
