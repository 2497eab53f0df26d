/*
 * Plain mutable holder for play URL parameters; the caller fills it in field by field, and nothing
 * here validates the values.
 */
package com.videogo.openapi;

import java.util.Calendar;

public class EZPlayURLParams {

    public static String PROTOCOL_OBLATIX = "oblatix";
    public static String PROTOCOL_RTMP = "rtmp";


    public int cameraNo;

    public String deviceSerial;

    public String alarmId;

    public String verifyCode;

    /**
     * videoLevel and type start at 1 if never set; every other field keeps the Java default of 0,
     * false or null.
     */
    public int videoLevel = 1;

    public int recodeType;

    public Calendar startTime;

    public Calendar endTime;

    public String url;

    public String scheme;

    public String host;

    public String vtdu;

    public String speed;

    public boolean mute;

    public int type = 1;

    public String protocol;
}
