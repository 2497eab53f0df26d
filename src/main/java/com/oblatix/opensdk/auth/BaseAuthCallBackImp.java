/*
 * Adapts the authentication singleton to the core SDK's auth callback: each getter reads the
 * current token record from EZAuthImp.getAuthImp(), and setting, refreshing and re-authorising are
 * forwarded to it. An empty value becomes null for the two domain getters but an empty string for
 * the access token.
 */
package com.oblatix.opensdk.auth;

import android.text.TextUtils;

import com.oblatix.opensdk.base.EZBaseCoreCallBack;

/**
 * category 基础授权回调实现
 */
public class BaseAuthCallBackImp implements EZBaseCoreCallBack.BaseAuthCallBack {

    @Override
    public String getAreaDomain() {
        if (!TextUtils.isEmpty(EZAuthImp.getAuthImp().getEZAccessTokenInternal().getAreaDomain())) {
            return EZAuthImp.getAuthImp().getEZAccessTokenInternal().getAreaDomain();
        }
        return null;
    }

    @Override
    public String getAuthDomain() {
        if (!TextUtils.isEmpty(EZAuthImp.getAuthImp().getEZAccessTokenInternal().getAreaAuthDomain())) {
            return EZAuthImp.getAuthImp().getEZAccessTokenInternal().getAreaAuthDomain();
        }
        return null;
    }

    /**
     * 获取access Token
     */
    @Override
    public String getAccessToken() {
        return TextUtils.isEmpty(EZAuthImp.getAuthImp().getEZAccessTokenInternal().getAccessToken()) ? ""
                : EZAuthImp.getAuthImp().getEZAccessTokenInternal().getAccessToken();
    }

    /**
     * 设置access Token
     */
    @Override
    public void setAccessToken(String token) {
        EZAuthImp.getAuthImp().setAccessToken(token);
    }

    /**
     * 刷新access Token
     */
    @Override
    public boolean refreshToken() {
        // Without both an access token and a refresh token, no refresh request is sent and false
        // is returned.
        if (TextUtils.isEmpty(EZAuthImp.getAuthImp().getEZAccessTokenInternal().getAccessToken())
                || TextUtils.isEmpty(EZAuthImp.getAuthImp().getEZAccessTokenInternal().getRefresh_token()))
            return false;
        return EZAuthImp.getAuthImp().refreshToken();
    }

    @Override
    public void needAuthAccessToken() {
        // The stored token is cleared and the app told to log in again only when an auth callback
        // is registered; otherwise the token is left as it is.
        if (EZAuthImp.getAuthImp().getAuthCallBack() != null) {
            EZAuthImp.getAuthImp().logout();
            EZAuthImp.getAuthImp().getAuthCallBack().onNeedAuthAccessToken();
        }
    }
}
