/*
 * A plain bean for the stored access token. It holds the token, its expiry, two area domains, and
 * refresh-token, open-id, scope and state fields. Each field is read through a getter, and all but
 * areaAuthDomain also have a setter. Snake-case fields such as refresh_token and open_id keep
 * those exact names as keys when the object is written to or read from JSON by field name.
 */
package com.oblatix.opensdk.auth;

/**
 * The stored access token with its refresh data, kept as JSON in the SDK preferences.
 */
public class EZAccessTokenInternal {
    private String accessToken;
    /** Epoch milliseconds. */
    private long expire;
    private String areaDomain;
    private String areaAuthDomain;
    private String refresh_token;
    private String open_id;
    private String scope;
    private String state;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public long getExpire() {
        return expire;
    }

    public void setExpire(long expire) {
        this.expire = expire;
    }

    public String getAreaDomain() {
        return areaDomain;
    }

    public void setAreaDomain(String areaDomain) {
        this.areaDomain = areaDomain;
    }

    /**
     * No setter pairs with this getter, so the field stays null unless something writes it
     * directly, as a field-based JSON reader does.
     */
    public String getAreaAuthDomain() {
        return areaAuthDomain;
    }

    public String getRefresh_token() {
        return refresh_token;
    }

    public void setRefresh_token(String refresh_token) {
        this.refresh_token = refresh_token;
    }

    public String getOpen_id() {
        return open_id;
    }

    public void setOpen_id(String open_id) {
        this.open_id = open_id;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
