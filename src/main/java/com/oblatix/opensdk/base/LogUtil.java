/*
 * Static logging facade. It forwards each message to the loaded XLog implementation when there is
 * one, and otherwise to android.util.Log. Every method repeats the lookup through
 * EZBaseCoreCallBack, so a logger that becomes loadable later is picked up. On the fallback path,
 * error and info messages are always written. Debug, verbose, warning and stack-trace output
 * appear only when EZBaseCore.LOGGING is true. With XLog present, that flag plays no part here.
 */
package com.oblatix.opensdk.base;

import android.util.Log;

public class LogUtil {

    /**
     * When no XLog class exists, each log call repeats the reflective lookup and its Log.d failure
     * message.
     */
    private static boolean isUseXlog() {
        return EZBaseCoreCallBack.getXLogCallBack() != null;
    }

    public static void d(String tag, String msg) {
        if (isUseXlog()) {
            EZBaseCoreCallBack.getXLogCallBack().d(tag, msg);
            return;
        }

        if (EZBaseCore.LOGGING) {
            Log.d(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (isUseXlog()) {
            EZBaseCoreCallBack.getXLogCallBack().e(tag, msg);
            return;
        }

        Log.e(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (isUseXlog()) {
            EZBaseCoreCallBack.getXLogCallBack().i(tag, msg);
            return;
        }

        Log.i(tag, msg);
    }

    public static void v(String tag, String msg) {
        if (isUseXlog()) {
            EZBaseCoreCallBack.getXLogCallBack().v(tag, msg);
            return;
        }

        if (EZBaseCore.LOGGING) {
            Log.v(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (isUseXlog()) {
            EZBaseCoreCallBack.getXLogCallBack().w(tag, msg);
            return;
        }

        if (EZBaseCore.LOGGING) {

            Log.w(tag, msg);
        }
    }

    public static void d(String tag, String msg, Exception e) {
        if (isUseXlog()) {
            EZBaseCoreCallBack.getXLogCallBack().d(tag, msg, e);
            return;
        }

        if (EZBaseCore.LOGGING) {
            Log.d(tag, msg, e);
        }
    }

    /**
     * Passes XLog the fixed format string "printErrStackTrace" with no arguments. The fallback
     * prints the trace to standard error.
     */
    public static void printErrStackTrace(String tag, Throwable tr) {
        if (isUseXlog()) {
            EZBaseCoreCallBack.getXLogCallBack().printErrStackTrace(tag, tr, "printErrStackTrace");
            return;
        }

        if (EZBaseCore.LOGGING) {
            tr.printStackTrace();
        }
    }

    public static void e(String tag, String msg, Exception e) {
        if (isUseXlog()) {
            EZBaseCoreCallBack.getXLogCallBack().e(tag, msg, e);
            return;
        }

        Log.e(tag, msg, e);
    }

    public static void w(String tag, String msg, Exception e) {
        if (isUseXlog()) {
            EZBaseCoreCallBack.getXLogCallBack().w(tag, msg, e);
            return;
        }

        if (EZBaseCore.LOGGING) {
            Log.w(tag, msg, e);
        }
    }

    /**
     * Forwards to XLog's three-argument warning with the fixed message "w".
     */
    public static void w(String tag, Exception e) {
        if (isUseXlog()) {
            EZBaseCoreCallBack.getXLogCallBack().w(tag, "w", e);
            return;
        }

        if (EZBaseCore.LOGGING) {
            Log.w(tag, e);
        }
    }

}
