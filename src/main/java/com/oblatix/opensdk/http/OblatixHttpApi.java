/*
 * Static wrappers for the SDK's web calls: each method fills a map of form fields, posts it
 * through the HttpUtils singleton's postSynData, and turns one part of the JSON reply into SDK
 * beans with Gson via JsonUtils. Every fetch method except probeDeviceInfo returns null when the
 * reply, or the field it reads, is missing, and lets BaseException from postSynData reach the
 * caller. probeDeviceInfo instead packs any error into its result object. getDeviceInfoEx also
 * stores what it parses in the DeviceManager and CameraManager singletons. The path constants and
 * the two instance getHTTPPublicParam methods hold endpoint paths and the common request fields.
 */
package com.oblatix.opensdk.http;

import android.os.Build;
import android.text.TextUtils;

import com.oblatix.opensdk.base.Constant;
import com.oblatix.opensdk.base.EZBaseConfig;
import com.oblatix.opensdk.base.EZBaseCore;
import com.oblatix.opensdk.base.JsonUtils;
import com.oblatix.opensdk.base.LogUtil;
import com.oblatix.opensdk.base.Utils;
import com.oblatix.opensdk.base.data.CameraManager;
import com.oblatix.opensdk.base.data.DeviceManager;
import com.oblatix.opensdk.base.error.EZOpenSDKErrorInfo;
import com.oblatix.opensdk.base.error.layer.ErrorDefine;
import com.oblatix.opensdk.base.error.layer.ErrorInfo;
import com.oblatix.opensdk.base.error.layer.ErrorLayer;
import com.oblatix.opensdk.http.bean.CameraInfoEx;
import com.oblatix.opensdk.http.bean.DeviceInfoEx;
import com.oblatix.opensdk.http.bean.EZDevicePlayInfo;
import com.oblatix.opensdk.http.bean.EZOpenToken;
import com.oblatix.opensdk.http.bean.EZRecordFile;
import com.oblatix.opensdk.http.bean.EZSDKConfiguration;
import com.oblatix.opensdk.http.bean.EZServerInfo;
import com.google.gson.reflect.TypeToken;
import com.videogo.exception.BaseException;
import com.videogo.openapi.bean.EZAreaInfo;
import com.videogo.openapi.bean.EZProbeDeviceInfo;
import com.videogo.openapi.bean.EZProbeDeviceInfoResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能描述: 萤石各种 https api
 * <p>
 */

public class OblatixHttpApi {
    /**
     * 设备布撤防
     */
    public static final String DEVICE_UPDATE_DEFENCE_API = "/api/device/updateDefence";
    /**
     * 设备抓拍
     */
    public static final String CAPUTURE_PICTURE_API = "/api/device/capturePicture";
    /**
     * 获取设备升级状态
     */
    public static final String GET_DEVICE_UPGRADE_STATUS_API = "/api/device/upgrade/status";
    /**
     * 设备加密
     */
    public static final String DEVICE_ENCRYPT_SET_API = "/api/device/encrypt/set";
    /**
     * 更新设备升级
     */
    public static final String UPDATE_DEVICE_API = "/api/device/upgrade";
    /**
     * 获取设备版本信息
     */
    public static final String GET_DEVICE_VERSION_INFO_API = "/api/device/getVersionInfo";
    /**
     * 设备格式化
     */
    public static final String FORMAT_DISK_API = "/api/device/format/disk";
    /**
     * 设备格式化状态
     */
    public static final String DEVICE_FORMAT_STATUS_API = "/api/device/format/status";
    /**
     * 设置视频质量
     */
    public static final String SET_VIDEO_LEVEL_API = "/api/device/setVideoLevel";
    /**
     * 获取设备列表
     */
    public static final String GET_DEVICE_LIST_API = "/api/device/list";
    /**
     * 修改设备名称
     */
    public static final String UPDATE_DEVICE_NAME_API = "/api/device/updateDeviceName";
    /**
     * 添加设备
     */
    public static final String ADD_DEVICE_API = "/api/device/addDevice";
    /**
     * 删除设备
     */
    public static final String DELETE_DEVICE_API = "/api/device/deleteDevice";
    /**
     * 设备分享列表
     */
    public static final String GET_DEVICE_SHARE_LIST_API = "/api/device/sharelist";
    /**
     * 获取设备用户信息
     */
    public static final String USER_GET_USERINFO_API = "/api/user/getUserInfo";
    /**
     * 获取报警列表
     */
    public static final String GET_ALARM_LIST_API = "/api/alarm/getList";
    /**
     * 删除报警
     */
    public static final String DELETE_ALARM_API = "/api/alarm/sdk/deleteAlarm";
    /**
     * 设置已读消息
     */
    public static final String MESSAGE_SET_READ_API = "/api/alarm/sdk/setRead";
    /**
     * 获取语音留言列表
     */
    public static final String GET_MESSAGE_LEAVES_API = "/api/message/leaves/get";
    /**
     * 未读消息
     */
    public static final String MESSAGE_UNREADCOUNT_API = "/api/message/unreadCount";
    /**
     * 操作语音留言
     */
    public static final String OPERATE_LEAVE_MESSAGE_API = "/api/message/leave/operate";
    /**
     * 区域列表
     */
    public static final String AREA_LIST_API = "/api/area/list";
    /**
     * 开始云台操作
     */
    public static final String PTZ_START_API = "/api/device/ptz/start";
    /**
     * 停止云台操作
     */
    public static final String PTZ_STOP_API = "/api/device/ptz/stop";
    /**
     * 设置获取镜像
     */
    public static final String LAPP_DEVICE_PTZ_MIRROR = "/api/lapp/device/ptz/mirror";
    /**
     * 根据设备序列号查询设备信息
     */
    public static final String SEARCH_DEVICE_INFO_API = "/api/device/searchDeviceInfo";
    /**
     * 查询设备 ddns 信息
     */
    public static final String LAPP_DDNS_GET_API = "/api/lapp/ddns/get";
    /**
     * 设置设备 ddns 域名
     */
    public static final String LAPP_DDNS_SET_DOMAIN_API = "/api/lapp/ddns/setDomain";
    /**
     * 查询 ddns 列表
     */
    public static final String LAPP_DDNS_LIST_API = "/api/lapp/ddns/list";
    /**
     * 分享设备 ddns
     */
    public static final String LAPP_DDNS_SHARE_API = "/api/lapp/ddns/share";
    /**
     * 设备域名分享列表
     */
    public static final String LAPP_DDNS_SHARE_LIST_API = "/api/lapp/ddns/share/list";
    /**
     * 设置设备的ddns为自动模式
     */
    public static final String LAPP_DDNS_SET_AUTOMATIC_API = "/api/lapp/ddns/mode/setAutomatic";
    /**
     * 设置设备的ddns为手动模式
     */
    public static final String LAPP_DDNS_SET_MANUAL_API = "/api/lapp/ddns/mode/setManual";

    /**
     * Log tag passed to LogUtil.i on entry to the record-search, OAuth, token-list and area
     * methods.
     */
    private static final String TAG = "OblatixHttpApi";

    /**
     * Paths passed to HttpUtils.postSynData on their own or, in refreshToken, OAuthCode and
     * getEZopenTokenList, after an explicit server address.
     */
    private static final String SDK_DEVICE_DETAIL = "/api/device/detail";
    private static final String SDK_DEVICE_SDK_DETAIL = "/api/device/sdk/detail";
    public static final String GET_DEVICE_INFO_API = "/api/sdk/device/info";
    public static final String DEVICE_CLOUD_VIDEO_API = "/api/cloud/files/get";
    public static final String DEVICE_LOCAL_VIDEO_API = "/api/sdk/device/local/video";
    private static final String SDK_CONFIG_INFO = "/api/config/info";
    private static final String SDK_ERROR_REPORT_API = "/api/sdk/error/report";
    private static final String SDK_ERROR_LIST_API = "/api/sdk/error/list";
    private static final String SDK_STREAM_TOKEN = "/api/user/token";
    private static final String SDK_SERVER_INFO = "/api/server/info";
    private static final String SDK_REFRESHTOKEN_API = "/oauth/token/refreshToken";
    private static final String SDK_OAUTH_CODE = "/oauth/code";
    private static final String SDK_EZOPEN_TOKEN_GET = "/api/token/ezopen/get";

    private static final String SDK_SEARCH_RECORD_BY_ALARMID = "/api/lapp/video/by/id";
    private static final String SDK_SEARCH_RECORD_BY_TIME = "/api/lapp/video/by/time";

    protected static String[] NOTNeedRefreshTokenUrls = {SDK_REFRESHTOKEN_API
    };

    protected static String[] NOTNeedReportErrorCodeUrls = {SDK_ERROR_REPORT_API
    };
    /**
     * 以下URL不需要基本参数
     */
    protected static String[] NOTNeedBaseParamsUrls = {
            SDK_REFRESHTOKEN_API
    };

    protected static String[] NOTNeedParsUrls = {SEARCH_DEVICE_INFO_API
    };

    /**
     * Builds a fresh map on each call, so values such as netType reflect the moment of the call.
     * It carries the same eight keys the interceptor appends but no accessToken, and sdkVersion
     * comes from the static EZBaseCore.VERSION rather than from getVersion() on the instance.
     */
    public Map<String, String> getHTTPPublicParam() {
        Map<String, String> params = new HashMap();
        params.put("clientType", String.valueOf(Constant.ANDROID_TYPE));
        params.put("featureCode", EZBaseCore.getInstance().getTerminalId());
        params.put("osVersion", Build.VERSION.RELEASE);
        params.put("netType", EZBaseCore.s_NetType);
        params.put("sdkVersion", EZBaseCore.VERSION);
        params.put("appKey", EZBaseCore.s_mAppKey);
        params.put("appID", Utils.getPackageName());
        params.put("appName", Utils.getAppName());
        return params;
    }

    /**
     * Single-key form of the map above: keys are compared with TextUtils.equals, so matching is
     * exact and case-sensitive, and "appkey" or "accessToken" falls through every branch and
     * yields null.
     */
    public String getHTTPPublicParam(String key) {
        if (TextUtils.equals(key, "clientType")) {
            return String.valueOf(Constant.ANDROID_TYPE);
        } else if (TextUtils.equals(key, "featureCode")) {
            return EZBaseCore.getInstance().getTerminalId();
        } else if (TextUtils.equals(key, "osVersion")) {
            return Build.VERSION.RELEASE;
        } else if (TextUtils.equals(key, "netType")) {
            return EZBaseCore.s_NetType;
        } else if (TextUtils.equals(key, "sdkVersion")) {
            return EZBaseCore.VERSION;
        } else if (TextUtils.equals(key, "appKey")) {
            return EZBaseCore.s_mAppKey;
        } else if (TextUtils.equals(key, "appID")) {
            return Utils.getPackageName();
        } else if (TextUtils.equals(key, "appName")) {
            return Utils.getAppName();
        }
        return null;
    }

    /**
     * 功能描述:获取错误详情异常信息 <p>
     *
     */
    public static List<EZOpenSDKErrorInfo> getErrorList(String version) throws BaseException {
        // The time field is sent only for a non-empty version, so null or "" asks without it; null
        // comes back when the reply or its data array is missing, and an empty list for [].
        Map<String, String> request = new HashMap<String, String>();
        if (!TextUtils.isEmpty(version)) {
            request.put("time", version);
        }

        HttpUtils httpUtils = HttpUtils.getInstance();
        JSONObject response = httpUtils.postSynData(SDK_ERROR_LIST_API, request);
        if (response == null) {
            return null;
        }
        JSONArray data = response.optJSONArray("data");
        if (data == null) {
            return null;
        }

        // The anonymous TypeToken subclass keeps the List<EZOpenSDKErrorInfo> element type at run
        // time, which Gson needs to build typed elements instead of generic maps.
        return JsonUtils.fromJson(data.toString(), new TypeToken<List<EZOpenSDKErrorInfo>>() {
        }.getType());
    }


    /**
     * 上报错误码 <p>
     */
    public static EZOpenSDKErrorInfo getErrorInfo(String errorCode) throws BaseException {
        Map<String, String> request = new HashMap<String, String>();
        // Posts the code under detailCode to the error-report path, not the list path, and reads
        // back a single error-info object from the reply's data object.
        request.put("detailCode", errorCode);

        HttpUtils httpUtils = HttpUtils.getInstance();
        JSONObject response = httpUtils.postSynData(SDK_ERROR_REPORT_API, request);
        if (response == null) {
            return null;
        }
        JSONObject data = response.optJSONObject("data");
        if (data == null) {
            return null;
        }

        return JsonUtils.fromJson(data.toString(), EZOpenSDKErrorInfo.class);
    }

    /**
     * 功能描述:刷新token <p>
     *
     * @param serverUrl    请求地址
     */
    public static JSONObject refreshToken(String serverUrl, String refreshToken,
                                          String openId, String scope) throws BaseException {
        Map<String, String> request = new HashMap<String, String>();
        String state = UUID.randomUUID().toString();

        // Null or empty refresh token, open id and scope are sent as empty strings, so every key
        // is present; state is a fresh random UUID on each call.
        request.put("refresh_token", TextUtils.isEmpty(refreshToken) ? "" : refreshToken);
        request.put("client_id", EZBaseCore.s_mAppKey);
        request.put("grant_type", "refresh_token");
        request.put("open_id", TextUtils.isEmpty(openId) ? "" : openId);
        request.put("bundleId", Utils.getPackageName());
        request.put("scope", TextUtils.isEmpty(scope) ? "" : scope);
        request.put("state", state);

        HttpUtils httpUtils = HttpUtils.getInstance();
        // Uses the overload with an explicit server address, so the refresh goes to the serverUrl
        // given by the caller; the data object is returned unparsed for the caller to read the
        // token fields.
        JSONObject response = httpUtils.postSynData(serverUrl, SDK_REFRESHTOKEN_API, request);
        if (response == null) {
            return null;
        }

        JSONObject data = response.optJSONObject("data");
        if (data == null) {
            return null;
        }

        return data;
    }

    /**
     * OAuth访问， 获取域名 <p>
     * throws com.videogo.exception.BaseException
     */
    public static EZServerInfo getServerInfo() throws BaseException {
        HttpUtils httpUtils = HttpUtils.getInstance();
        // Sends no fields of its own, and reads the server details from serverResp rather than the
        // data key used by the other methods.
        JSONObject response = httpUtils.postSynData(SDK_SERVER_INFO, null);
        if (response == null) {
            return null;
        }

        JSONObject serverResp = response.optJSONObject("serverResp");
        if (serverResp == null) {
            return null;
        }
        return JsonUtils.fromJson(serverResp.toString(), EZServerInfo.class);
    }

    public static List<String> getEZStreamToken() throws BaseException {
        Map<String, String> request = new HashMap<String, String>();
        // Asks for a fixed count of 100 tokens; the list comes from tokenArray at the top level of
        // the reply, not from data.
        request.put("count", "100");

        HttpUtils httpUtils = HttpUtils.getInstance();
        JSONObject response = httpUtils.postSynData(SDK_STREAM_TOKEN, request);
        if (response == null) {
            return null;
        }

        // When "tokenArray" is absent, there are no tokens: null, as for a null response.
        JSONArray tokenList = response.optJSONArray("tokenArray");
        if (tokenList == null) {
            return null;
        }
        // Gson maps the array to plain strings, so ["a","b"] yields a list of two tokens and [] an
        // empty list.
        return JsonUtils.fromJson(tokenList.toString(), new TypeToken<List<String>>() {
        }.getType());
    }

    /**
     * 获取设备信息和通道信息<p>
     */
    public static DeviceInfoEx getDeviceInfoEx(String deviceSn, int channel) throws BaseException {
        Map<String, String> request = new HashMap<String, String>();
        request.put("deviceSerial", deviceSn);
        request.put("cameraNo", String.valueOf(channel));
        // version is fixed at 2.0 and cameraNo carries the channel as a decimal string, e.g.
        // channel 1 sends "1".
        request.put("version", "2.0");

        HttpUtils httpUtils = HttpUtils.getInstance();
        JSONObject response = httpUtils.postSynData(SDK_DEVICE_DETAIL, request);
        if (response == null) {
            return null;
        }

        JSONObject data = response.optJSONObject("data");
        if (data == null) {
            return null;
        }

        // Stays null when the reply has no device object or Gson yields nothing; null is then
        // returned even if a camera was parsed and cached below.
        DeviceInfoEx result = null;
        JSONObject deviceJson = data.optJSONObject("device");
        if (deviceJson != null) {
            result = JsonUtils.fromJson(deviceJson.toString(), new TypeToken<DeviceInfoEx>() {
            }.getType());
            if (result != null) {
                // These fields are set before the device is handed to DeviceManager, so the cached
                // object already carries the user name admin and the fetch time in milliseconds.
                result.setUserName("admin");
                result.setTimeStamp(System.currentTimeMillis());
                DeviceManager.getInstance().addDevice(result);
            }
        }

        // The camera is handled independently of the device: it is cached in CameraManager
        // whenever present, but it is not part of the return value.
        JSONObject cameraJson = data.optJSONObject("camera");
        if (cameraJson != null) {
            CameraInfoEx cameraInfo = JsonUtils.fromJson(cameraJson.toString(), new TypeToken<CameraInfoEx>() {
            }.getType());
            if (cameraInfo != null) {
                CameraManager.getInstance().addAddedCamera(cameraInfo);
            }
        }


        return result;
    }

    /**
     * 获取设备播放信息<p>
     */
    public static EZDevicePlayInfo getDevicePlayInfo(String deviceSn) throws BaseException {
        Map<String, String> request = new HashMap<String, String>();
        // Same request pattern as getDeviceInfoEx, but to the SDK detail path with only the serial
        // and without caching; the whole data object maps to EZDevicePlayInfo.
        request.put("deviceSerial", deviceSn);

        HttpUtils httpUtils = HttpUtils.getInstance();
        JSONObject response = httpUtils.postSynData(SDK_DEVICE_SDK_DETAIL, request);
        if (response == null) {
            return null;
        }

        JSONObject data = response.optJSONObject("data");
        if (data == null) {
            return null;
        }
        return JsonUtils.fromJson(data.toString(), new TypeToken<EZDevicePlayInfo>() {
        }.getType());
    }


    /**
     * 获取系统配置信息<p>
     */
    public static EZSDKConfiguration getConfiguration() throws BaseException {
        HttpUtils httpUtils = HttpUtils.getInstance();
        // No request fields; the data object maps straight to EZSDKConfiguration, and null comes
        // back when the reply or data is absent.
        JSONObject response = httpUtils.postSynData(SDK_CONFIG_INFO, null);
        if (response == null) {
            return null;
        }

        JSONObject data = response.optJSONObject("data");
        if (data == null) {
            return null;
        }
        return JsonUtils.fromJson(data.toString(), new TypeToken<EZSDKConfiguration>() {
        }.getType());
    }

    /**
     * 功能描述:探测设备信息

     */
    public static EZProbeDeviceInfoResult probeDeviceInfo(String deviceSerial, String prefix) {
        // Never throws: each failure is packed into the returned EZProbeDeviceInfoResult as a
        // BaseException, which callers need to check before using the probe info.
        Map<String, String> request = new HashMap<String, String>();
        request.put("deviceSerial", deviceSerial);
        // TextUtils.isDigitsOnly is true for an all-digit prefix and for an empty one, so "123"
        // and "" send an empty model while "C6" is sent as is.
        request.put("model", TextUtils.isDigitsOnly(prefix) ? "" : prefix);

        EZProbeDeviceInfo deviceInfo = new EZProbeDeviceInfo();
        EZProbeDeviceInfoResult deviceInfoResult = new EZProbeDeviceInfoResult();

        JSONObject response;
        try {
            HttpUtils httpUtils = HttpUtils.getInstance();
            response = httpUtils.postSynData(SEARCH_DEVICE_INFO_API, request);
        } catch (BaseException e) {
            e.printStackTrace();
            deviceInfoResult.setEZProbeDeviceInfo(null);
            deviceInfoResult.setBaseException(e);
            return deviceInfoResult;
        }

        // A null reply is reported with the same inner-layer 400030 error and network message used
        // for a missing data object and for an unparsable result.
        if (response == null) {
            ErrorInfo errorInfo;
            errorInfo = ErrorLayer.getErrorLayer(ErrorDefine.OPERATION_INNER
                    , 400030);

            deviceInfoResult.setEZProbeDeviceInfo(null);
            deviceInfoResult.setBaseException(new BaseException(HttpUtils.NETWORK_EXCEPTION_ERROR_MSG
                    , errorInfo.getErrorCode(), errorInfo));
            return deviceInfoResult;
        }

        // The reply carries its own JSON as a string under result. When that key is missing,
        // optString gives "", new JSONObject("") throws, and the catch below reports the inner
        // 400030 error.
        String result = response.optString("result");
        ErrorInfo errorInfo;

        try {
            JSONObject json = new JSONObject(result);
            // optInt gives 0 and optString gives "" when code or msg is missing; that 0 is then
            // matched against the cases like any server value.
            int resultCode = json.optInt("code");
            String resultMsg = json.optString("msg");

            // Success with data yields the probe info and no exception; code 400030 maps to the
            // inner error layer; any other code maps through the web error layer.
            switch (resultCode) {
                case HttpUtils.RESULT_SUSCCEED:
                    JSONObject data = json.optJSONObject("data");
                    if (data == null) {
                        errorInfo = ErrorLayer.getErrorLayer(ErrorDefine.OPERATION_INNER
                                , 400030);

                        deviceInfoResult.setEZProbeDeviceInfo(null);
                        deviceInfoResult.setBaseException(new BaseException(HttpUtils.NETWORK_EXCEPTION_ERROR_MSG
                                , errorInfo.getErrorCode(), errorInfo));
                        return deviceInfoResult;
                    }

                    // With data present, Gson maps it and the exception slot is cleared to null.
                    deviceInfo = JsonUtils.fromJson(data.toString(), EZProbeDeviceInfo.class);
                    deviceInfoResult.setEZProbeDeviceInfo(deviceInfo);
                    deviceInfoResult.setBaseException(null);
                    return deviceInfoResult;

                case 400030:
                    errorInfo = ErrorLayer.getErrorLayer(ErrorDefine.OPERATION_INNER
                            , 400030);
                    deviceInfoResult.setEZProbeDeviceInfo(null);
                    deviceInfoResult.setBaseException(new BaseException(HttpUtils.NETWORK_EXCEPTION_ERROR_MSG
                            , errorInfo.getErrorCode(), errorInfo));
                    return deviceInfoResult;

                default:
                    errorInfo = ErrorLayer.getErrorLayer(ErrorDefine.OPERATION_WEB, resultCode);
                    // An empty description from the error layer is replaced by the server's msg,
                    // so the error info still has text when msg is non-empty.
                    if (errorInfo.getDescription().length() == 0) {
                        errorInfo.setDescription(resultMsg);
                    }

                    deviceInfoResult.setBaseException(new BaseException(resultMsg
                            , errorInfo.getErrorCode(), errorInfo));
                    // Even on an error code, a data object in the reply is still parsed and
                    // attached, so a result can hold both probe info and an exception.
                    JSONObject data2 = json.optJSONObject("data");
                    if (data2 != null) {
                        deviceInfo = JsonUtils.fromJson(data2.toString(), EZProbeDeviceInfo.class);
                        deviceInfoResult.setEZProbeDeviceInfo(deviceInfo);
                    }
                    return deviceInfoResult;
            }
        } catch (JSONException e) {
            // printStackTrace only writes to standard error; the failure reaches callers through
            // the result's exception.
            e.printStackTrace();
            errorInfo = ErrorLayer.getErrorLayer(ErrorDefine.OPERATION_INNER
                    , 400030);
            deviceInfoResult.setEZProbeDeviceInfo(null);
            deviceInfoResult.setBaseException(new BaseException(HttpUtils.NETWORK_EXCEPTION_ERROR_MSG
                    , errorInfo.getErrorCode(), errorInfo));

        }
        // Reached only from the JSONException path, since every switch branch returns.
        return deviceInfoResult;
    }

    /**
     * 功能描述: 通过alarmid查询视频

     */
    public static EZRecordFile searchRecordFileByAlarmId(String deviceSerial, int channelNo, String alarmId) throws BaseException {
        LogUtil.i(TAG, "Enter searchRecordFileByAlarmId");
        Map<String, String> request = new HashMap<String, String>();
        // channelNo goes as a decimal string; alarmId is sent as given, and the data object maps
        // to one EZRecordFile.
        request.put("deviceSerial", deviceSerial);
        request.put("channelNo", String.valueOf(channelNo));
        request.put("alarmId", alarmId);

        HttpUtils httpUtils = HttpUtils.getInstance();
        JSONObject response = httpUtils.postSynData(SDK_SEARCH_RECORD_BY_ALARMID, request);
        if (response == null) {
            return null;
        }

        JSONObject data = response.optJSONObject("data");
        if (data == null) {
            return null;
        }
        return JsonUtils.fromJson(data.toString(), new TypeToken<EZRecordFile>() {
        }.getType());
    }


    /**
     * 功能描述:通过时间查询视频

     */
    public static List<EZRecordFile> searchRecordFilesByTime(String deviceSerial, int channelNo,
                                                             long startTime, long endTime, int queryType) throws BaseException {
        LogUtil.i(TAG, "Enter searchRecordFilesByTime");
        Map<String, String> request = new HashMap<String, String>();
        // startTime and endTime are sent as decimal strings of the longs passed in, and queryType
        // is sent as recType.
        request.put("deviceSerial", deviceSerial);
        request.put("channelNo", String.valueOf(channelNo));
        request.put("startTime", String.valueOf(startTime));
        request.put("endTime", String.valueOf(endTime));
        request.put("recType", String.valueOf(queryType));

        HttpUtils httpUtils = HttpUtils.getInstance();
        JSONObject response = httpUtils.postSynData(SDK_SEARCH_RECORD_BY_TIME, request);
        if (response == null) {
            return null;
        }

        JSONArray data = response.optJSONArray("data");
        if (data == null) {
            return null;
        }
        // Gson builds one EZRecordFile per array element, so [] gives an empty list rather than
        // null.
        return JsonUtils.fromJson(data.toString(), new TypeToken<List<EZRecordFile>>() {
        }.getType());
    }


    /**
     * 功能描述:通过OAuth_Code获取accesstoken
     * @throws com.videogo.exception.BaseException
     */
    public static JSONObject OAuthCode(String authCode, String scope, String state) throws BaseException {
        LogUtil.i(TAG, "Enter OAuthCode");
        Map<String, String> request = new HashMap<String, String>();
        // Unlike refreshToken, authCode, scope and state are sent as given, with no empty-string
        // substitution, and state is supplied by the caller; redirect_uri is fixed to default.
        request.put("authCode", authCode);
        request.put("grant_type", "auth_code");
        request.put("client_id", String.valueOf(EZBaseCore.s_mAppKey));
        request.put("bundleId", Utils.getPackageName());
        request.put("redirect_uri", "default");
        request.put("scope", scope);
        request.put("state", state);


        HttpUtils httpUtils = HttpUtils.getInstance();
        // Posts to the OAuth server address from EZBaseConfig and returns the raw data object for
        // the caller to read.
        JSONObject response = httpUtils.postSynData(EZBaseConfig.getOAuthServAddr(), SDK_OAUTH_CODE, request);
        if (response == null) {
            return null;
        }

        JSONObject data = response.optJSONObject("data");
        if (data == null) {
            return null;
        }

        return data;
    }


    /**
     * 功能描述:通过accesstoken获取appkey对应的ezopen tokenlist<p>
     *
     */
    public static List<EZOpenToken> getEZopenTokenList(String accessToken, int region) throws BaseException {
        LogUtil.i(TAG, "Enter getEZopenTokenList");
        Map<String, String> request = new HashMap<String, String>();
        // The access token goes under the lowercase key accesstoken, and region is sent as a
        // decimal string.
        request.put("accesstoken", accessToken);
        request.put("region", String.valueOf(region));
        request.put("appKey", EZBaseCore.s_mAppKey);

        HttpUtils httpUtils = HttpUtils.getInstance();
        // Sent to the configured API server, like every other call. The region is passed only
        // as a form field.
        JSONObject response = httpUtils.postSynData(EZBaseConfig.getServAddr()
                , SDK_EZOPEN_TOKEN_GET, request);
        if (response == null) {
            return null;
        }

        // The data array maps to a list of EZOpenToken; it is empty for [] and null when the array
        // is absent.
        JSONArray data = response.optJSONArray("data");
        if (data == null) {
            return null;
        }
        return JsonUtils.fromJson(data.toString(), new TypeToken<List<EZOpenToken>>() {
        }.getType());

    }

    /**
     * 功能描述:获取区域列表信息
     *
     * @throws com.videogo.exception.BaseException
     */
    public static List<EZAreaInfo> getAreaList() throws BaseException {
        LogUtil.i(TAG, "Enter getAreaList");

        HttpUtils httpUtils = HttpUtils.getInstance();
        // No request fields; area entries are read from the data array.
        JSONObject response = httpUtils.postSynData(AREA_LIST_API, null);
        if (response == null) {
            return null;
        }

        JSONArray data = response.optJSONArray("data");
        if (data == null) {
            return null;
        }
        // Gson builds EZAreaInfo elements from the array, so [] gives an empty list, while a
        // missing array returns null above.
        return JsonUtils.fromJson(data.toString(), new TypeToken<List<EZAreaInfo>>() {
        }.getType());

    }
}
