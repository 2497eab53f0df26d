/*
 * The auth contract. It covers reading and setting the access token, checking login state and
 * logging out. It also opens the login, change-password and cloud pages, and sends auth or page
 * requests to another installed app of a given EZAuthPlatform.
 */
package com.oblatix.opensdk.auth;

import android.content.Context;

import com.videogo.openapi.EZAuthManager.EZAuthPlatform;
import com.videogo.openapi.EZAuthManager.EZAuthSDKOpenPage;
import com.videogo.openapi.bean.EZAccessToken;

/**
 * The auth calls behind EZAuthManager, implemented by EZAuthImp. The platform and page types are
 * EZAuthManager's.
 */
public interface EZAuthAPI {

    EZAccessToken getEZAccessToken();

    void logout();

    void openChangePasswordPage();

    void openLoginPage();

    void openLoginPage(int flags);

    void openLoginPageWithAreaId(int areaId);

    void openLoginPageWithAreaId(int flags, int areaId);

    void setAccessToken(String accessToken);

    boolean isLogin();

    void setAuthCallBack(OnAuthCallBack authCallBack);

    void openCloudPage(String deviceSerial);

    void sendAuthReq(Context context, EZAuthPlatform platform);

    void sendOpenPage(Context context, EZAuthSDKOpenPage openPage, EZAuthPlatform platform);

    boolean isOblatixAppInstalledWithType(Context context, EZAuthPlatform platform);
}
