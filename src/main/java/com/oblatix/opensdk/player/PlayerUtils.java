package com.oblatix.opensdk.player;

public class PlayerUtils {
    private static final String TAG = "PlayerUtils";

    /**
     * check the url is ezopen:// format
     */
    public static boolean isEZOpenProtocol(String url) {
        // The match is case-sensitive, and a null url throws NullPointerException.
        if (url.startsWith("ezopen://")) {
            return true;
        }
        return false;
    }
}
