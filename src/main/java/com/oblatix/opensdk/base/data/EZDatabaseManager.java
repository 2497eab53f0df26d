package com.oblatix.opensdk.base.data;

/**
 * Holds the one database helper of the process, set at SDK init.
 */
public class EZDatabaseManager {

    private static EZDatabaseHelper s_Helper;

    public static synchronized void initializeInstance(EZDatabaseHelper helper) {
        if (s_Helper == null) {
            s_Helper = helper;
        }
    }
}
