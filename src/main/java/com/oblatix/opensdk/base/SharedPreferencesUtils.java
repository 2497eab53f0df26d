package com.oblatix.opensdk.base;

import android.content.Context;
import android.content.SharedPreferences;

import com.oblatix.opensdk.auth.EZAuthImp;

import java.util.UUID;

/**
 * The SDK's preferences (file Constant.VIDEOGO_PREFERENCE_NAME): terminal id and access token.
 */
public class SharedPreferencesUtils {

    private static final String TERMINAL_ID = "terminal_id";
    /** Token and area domain as the older releases stored them, before the token JSON. */
    private static final String TOKEN_STRING = "access_token";
    private static final String AREA_DOMAIN_STRING = "area_domain";

    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(Constant.VIDEOGO_PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /** A random id made on first use and kept; "" before the SDK has a context. */
    public static synchronized String getTerminalId() {
        // Without the application nothing is stored, so a later call may make the id.
        if (EZBaseCore.s_Application == null) {
            return "";
        }
        SharedPreferences preferences = getSharedPreferences(EZBaseCore.s_Application);
        String terminalId = preferences.getString(TERMINAL_ID, null);
        if (terminalId == null) {
            terminalId = UUID.randomUUID().toString();
            // commit writes before returning, and synchronized stops two first calls from making
            // two ids.
            preferences.edit().putString(TERMINAL_ID, terminalId).commit();
        }
        return terminalId;
    }

    public static String getTokenJson(Context context) {
        // The key belongs to EZAuthImp, so both sides read the same entry.
        return getSharedPreferences(context).getString(EZAuthImp.EZACCESSTOKEN_OBJECT_JSON, null);
    }

    /**
     * Old keys; null when absent.
     */
    public static String getTokenString(Context context) {
        return getSharedPreferences(context).getString(TOKEN_STRING, null);
    }

    public static String getAreaDomainString(Context context) {
        return getSharedPreferences(context).getString(AREA_DOMAIN_STRING, null);
    }

    public static void removeTokenString(Context context) {
        // commit writes on the calling thread before returning.
        getSharedPreferences(context).edit().remove(TOKEN_STRING).commit();
    }

    public static void removeAreaDomainString(Context context) {
        getSharedPreferences(context).edit().remove(AREA_DOMAIN_STRING).commit();
    }
}
