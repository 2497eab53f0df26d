package com.videogo.openapi.bean;

/**
 * The account's user info (/api/user/getUserInfo).
 */
public class EZUserInfo {
    private String username;
    private String avatarUrl;

    public String getUsername() {
        return username;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }
}
