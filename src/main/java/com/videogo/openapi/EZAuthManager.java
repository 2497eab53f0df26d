package com.videogo.openapi;

import android.content.Context;

import com.oblatix.opensdk.auth.EZAuthAPI;
import com.oblatix.opensdk.auth.EZAuthImp;
import com.oblatix.opensdk.auth.OnAuthCallBack;
import com.oblatix.opensdk.http.OblatixHttpApi;
import com.videogo.exception.BaseException;
import com.videogo.openapi.bean.EZAccessToken;
import com.videogo.openapi.bean.EZAreaInfo;

import java.util.List;

/**
 * Static facade: every call except getAreaList goes to one shared EZAuthAPI instance.
 */
public class EZAuthManager
{
  private static EZAuthAPI mEzOAuth;

  /**
   * Runs once when the class loads, so every method uses whatever getAuthImp returned at that
   * time.
   */
  static
  {
    if (mEzOAuth == null) {
      mEzOAuth = EZAuthImp.getAuthImp();
    }
  }

  public static EZAccessToken getEZAccessToken()
  {
    return mEzOAuth.getEZAccessToken();
  }

  public static void logout()
  {
    mEzOAuth.logout();
  }

  public static void openChangePasswordPage()
  {
    mEzOAuth.openChangePasswordPage();
  }

  public static void openLoginPage()
  {
    mEzOAuth.openLoginPage();
  }

  public static void openLoginPage(int userId)
  {
    // The implementation's int is the intent flags, which a user id is not: the login page opens
    // with the default flags (-1).
    mEzOAuth.openLoginPage(-1);
  }

  public static void openLoginPageWithAreaId(int areaId)
  {
    mEzOAuth.openLoginPageWithAreaId(areaId);
  }

  public static void openLoginPageWithAreaId(int areaId, int userId)
  {
    // The implementation takes (flags, areaId): default flags (-1), and the area id in its place.
    mEzOAuth.openLoginPageWithAreaId(-1, areaId);
  }

  public static void setAccessToken(String accessToken)
  {
    mEzOAuth.setAccessToken(accessToken);
  }

  public static boolean isLogin()
  {
    return mEzOAuth.isLogin();
  }

  public static void setAuthCallBack(OnAuthCallBack authCallBack)
  {
    mEzOAuth.setAuthCallBack(authCallBack);
  }

  /**
   * Goes straight to the HTTP API rather than through mEzOAuth, and propagates its BaseException.
   */
  public static List<EZAreaInfo> getAreaList() throws BaseException {
    return OblatixHttpApi.getAreaList();
  }

  public static void openCloudPage(String deviceSerial) {
    mEzOAuth.openCloudPage(deviceSerial);
  }

  public static void sendAuthReq(Context context, EZAuthPlatform platform)
  {
    mEzOAuth.sendAuthReq(context,platform);
  }

  public static void sendOpenPage(Context context, EZAuthSDKOpenPage openPage, EZAuthPlatform platform) {
    mEzOAuth.sendOpenPage(context,openPage,platform);
  }

  public static boolean isOblatixAppInstalledWithType(Context context,EZAuthPlatform platform)
  {
    return mEzOAuth.isOblatixAppInstalledWithType(context,platform);
  }
  /**
   * The platform type that sendAuthReq, sendOpenPage and isOblatixAppInstalledWithType take, here
   * and in EZAuthAPI.
   */
  public static  enum EZAuthPlatform
  {
    OBLATIX,  //海外版本
    OBLATIX_CHINA,    //国内版本
    HC_CONNECT //Connect海外版
  }
  /**
   * The page type that sendOpenPage takes, here and in EZAuthAPI.
   */
  public static enum EZAuthSDKOpenPage
  {
    OpenPage_DeviceList, //设备列表页面
    OpenPage_AlarmList //报警消息页面
  }
}
