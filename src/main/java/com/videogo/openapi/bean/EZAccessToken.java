package com.videogo.openapi.bean;

/**
 * The access token and its expiry (epoch milliseconds) as EZAuthManager hands them out.
 */
public class EZAccessToken {
    private String accessToken;
    private long expire;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setExpire(long expire) {
        this.expire = expire;
    }
}
