package com.oblatix.opensdk.deviceapi;

import android.text.TextUtils;

import com.oblatix.opensdk.base.MD5Util;

import java.util.List;

/**
 * Helpers of the device API.
 */
public class EZOpenapiUtils {

    /** MD5 as 32 lower-case hex digits. */
    public static String getMD5String(String text) {
        return MD5Util.md5Crypto(text);
    }

    /** "a,b,c", or "" for a null or empty list. */
    public static String getCommaSeprateStrFromList(List<String> list) {
        return list == null ? "" : TextUtils.join(",", list);
    }
}
