package com.oblatix.opensdk.http.bean;

/**
 * An ezopen token of the app key (/api/token/ezopen/get).
 */
public class EZOpenToken {
    private String token;
    private int region;

    public String getToken() {
        return token;
    }

    public int getRegion() {
        return region;
    }
}
