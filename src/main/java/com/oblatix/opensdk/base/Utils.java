package com.oblatix.opensdk.base;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Small helpers over the application context the SDK was initialised with.
 */
public class Utils {

    public static String getPackageName() {
        // "" until the SDK has its application.
        return EZBaseCore.s_Application == null ? "" : EZBaseCore.s_Application.getPackageName();
    }

    /** The application's label, or its package name when it has none. */
    public static String getAppName() {
        if (EZBaseCore.s_Application == null) {
            return "";
        }
        ApplicationInfo info = EZBaseCore.s_Application.getApplicationInfo();
        CharSequence label = info == null ? null
                : EZBaseCore.s_Application.getPackageManager().getApplicationLabel(info);
        // isEmpty also covers a null label.
        return TextUtils.isEmpty(label) ? getPackageName() : label.toString();
    }

    /** "WIFI", "MOBILE" or "UNKNOWN" for the active network. */
    public static String getNetTypeName(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No manager or no active network both give "UNKNOWN".
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "UNKNOWN";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "WIFI";
        }
        // Other types, such as ethernet, give "UNKNOWN".
        return info.getType() == ConnectivityManager.TYPE_MOBILE ? "MOBILE" : "UNKNOWN";
    }

    /**
     * 0 for a usable serial; 400001 when it is empty, 400002 when it is shorter than
     * Constant.SERIAL_NO_LENGTH or not made of letters and digits.
     */
    public static int localValidatDeviceSerial(String deviceSerial) {
        if (TextUtils.isEmpty(deviceSerial)) {
            // Null and empty both give 400001.
            return 400001;
        }
        // The pattern must match the whole serial, so "AB12-CD" fails for the dash whatever its
        // length.
        if (deviceSerial.length() < Constant.SERIAL_NO_LENGTH || !deviceSerial.matches("[A-Za-z0-9]+")) {
            return 400002;
        }
        return 0;
    }

    /** "yyyy-MM-dd HH:mm:ss", or "" for null. */
    public static String calendar2String(Calendar calendar) {
        if (calendar == null) {
            return "";
        }
        // Formatted in the device's default time zone, not the calendar's own.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(calendar.getTime());
    }
}
