package com.oblatix.opensdk.http.bean;

/**
 * The SDK configuration the cloud returns from /api/config/info.
 */
public class EZSDKConfiguration {
    private int p2pEnabled;

    public int getP2pEnabled() {
        return p2pEnabled;
    }
}
