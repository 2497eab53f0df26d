package com.oblatix.opensdk.http.bean;

/**
 * The cloud's server info ("serverResp" of /api/server/info): the two STUN servers.
 */
public class EZServerInfo {
    private String stun1Addr;
    private int stun1Port;
    private String stun2Addr;
    private int stun2Port;

    public String getStun1Addr() {
        return stun1Addr;
    }

    public int getStun1Port() {
        return stun1Port;
    }

    public String getStun2Addr() {
        return stun2Addr;
    }

    public int getStun2Port() {
        return stun2Port;
    }
}
