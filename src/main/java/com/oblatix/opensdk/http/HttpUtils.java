/*
 * Sends form-encoded POST requests to the SDK's server through one shared OkHttp client and turns
 * each JSON reply into either a result or a BaseException carrying an ErrorInfo. The synchronous
 * public methods first reject bad deviceSerial, channelNo and cameraNo values, then call a private
 * Imp method that builds the request, runs it and hands the body to paraCode for checking. When
 * paraCode reports TOKEN_EXPIRED, the public method asks the registered auth callback to refresh
 * the token and retries once. The client is built lazily: setCertificates adds the bundled CA
 * certificates to the builder before build() is called.
 */
package com.oblatix.opensdk.http;

import android.text.TextUtils;

import com.oblatix.opensdk.base.EZBaseConfig;
import com.oblatix.opensdk.base.EZBaseCore;
import com.oblatix.opensdk.base.EZBaseCoreCallBack;
import com.oblatix.opensdk.base.LogUtil;
import com.oblatix.opensdk.base.Utils;
import com.oblatix.opensdk.base.error.layer.ErrorDefine;
import com.oblatix.opensdk.base.error.layer.ErrorInfo;
import com.oblatix.opensdk.base.error.layer.ErrorLayer;
import com.videogo.exception.BaseException;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton: the only constructor is private and the one instance is created eagerly in a static
 * field, so every caller shares one OkHttpClient and its connection pool.
 */
public class HttpUtils {
    private static final String TAG = "HttpUtils";
    /**
     * Kept as a field only so setCertificates can add the SSL socket factory to the same builder
     * before getOkHttpClient calls build(); after that it is not read again.
     */
    private OkHttpClient.Builder mBuilder;

    /**
     * 服务器返回的表示成功的标示
     */
    public static final int RESULT_SUSCCEED = 200;
    /**
     * JSON key names read by the parsers below; CODE and RESULT_CODE are two alternative keys for
     * the status code, and RESULT_MSG and RESULT_DESC are two alternatives for the message.
     */
    public static final String CODE = "code";
    public static final String RESULT = "result";
    public static final String RESULT_CODE = "resultCode";
    public static final String RESULT_MSG = "msg";
    public static final String RESULT_DESC = "resultDesc";
    /**IO流读取异常的错误信息*/
    public static final String NETWORK_EXCEPTION_ERROR_MSG = "IO Error";
    /**参数错误异常的错误信息*/
    public static final String STR_NATIVE_PARAM_ERROR = "params error!";

    public static final MediaType FORM_CONTENT_TYPE
            = MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");

    /**
     * Created when the class is initialised, so the constructor's getOkHttpClient call builds the
     * client then, including reading the certificate assets through EZBaseCore.s_Application.
     */
    private static final HttpUtils instance = new HttpUtils();

    /**
     * Set once by getOkHttpClient and reused for every request; the check-then-set there has no
     * lock, but the constructor has already filled it before getInstance can return.
     */
    private OkHttpClient mOkHttpClient;
    private OkHttpClient mNoRefreshTokenOkHttpClient;
    private OkHttpClient mNoBaseParamOkHttpClient;

    /**
     * 是否需要刷新授权token
     */
    protected boolean isNeedRefreshToken(String url) {
        // Exact string match on the method path, so the same path with a different query or prefix
        // counts as needing a refresh.
        return !Arrays.asList(OblatixHttpApi.NOTNeedRefreshTokenUrls).contains(url);
    }

    /**
     * 是否需要上报错误码
     */
    protected boolean isNeedReportErrorCode(String url){
        // An empty or null URL gives false, so errors with no URL are filed under
        // OPERATION_NO_REPORT by the callers' ternaries.
        if(TextUtils.isEmpty(url)){
            return false;
        }
        return !Arrays.asList(OblatixHttpApi.NOTNeedReportErrorCodeUrls).contains(url);
    }

    /**
     * 是否需要解析返回值
     */
    protected boolean isNeedParsResult(String url){
        if(TextUtils.isEmpty(url)){
            return false;
        }
        return !Arrays.asList(OblatixHttpApi.NOTNeedParsUrls).contains(url);
    }

    /**
     * Returns the eagerly built instance; no lazy creation or locking is needed.
     */
    public static HttpUtils getInstance(){
        return instance;
    }

    /**
     * Building the client here means any certificate or asset problem is logged during class
     * initialisation rather than on the first request.
     */
    private HttpUtils(){
        getOkHttpClient();
    }

    /**
     * Lazily builds the client on the first call and returns the same object afterwards; all
     * request methods reach it through this method rather than reading the field directly.
     */
    public OkHttpClient getOkHttpClient(){
        if(mOkHttpClient == null) {

            // BODY level logs full request and response bodies, including form parameters; it is
            // only attached when EZBaseCore.LOGGING is set.
            HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
            httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

            //okhttpClient构建使用builder模式
            mBuilder = new OkHttpClient.Builder();

            // Read and connect timeouts are 20 seconds each; a timeout surfaces in the sync
            // methods as an IOException and becomes error 400031.
            mBuilder.readTimeout(20, TimeUnit.SECONDS);//设置读取超时时间
            mBuilder.connectTimeout(20, TimeUnit.SECONDS);//设置连接超时时间

            // Added as a network interceptor, so it logs what actually goes on the wire, after
            // HttpRequestInterceptor (an application interceptor) has changed the request.
            if (EZBaseCore.LOGGING) {
                //设置 Debug Log 模式
                mBuilder.addNetworkInterceptor(
                        // Better for debugging
                        httpLoggingInterceptor
                );
            }

            //添加请求拦截器
            mBuilder.addInterceptor(new HttpRequestInterceptor());

            //设置证书
            setCertificates();

            // setCertificates must run before this line, because it changes mBuilder and later
            // changes would not reach the built client.
            mOkHttpClient = mBuilder.build();
        }
        return mOkHttpClient;
    }

    /**
     * 解析服务器返回的code处理中的内容，只有成功才返回；
     * @throws BaseException
     */
    private String paraCode(String responseStr, String url) throws BaseException {

        /**根据错误上报消息定制对应的错误上报等级，如果是不需要上报的消息，则对应消息的等级为NORMAL*/
        boolean needReportErrorCode = isNeedReportErrorCode(url);
        // Both JSONObject parses share this try, so a body that is not JSON, or a "result" value
        // that is not an object, ends in the 400030 branch at the bottom.
        try{
            JSONObject jsonObject = new JSONObject(responseStr);
            // For URLs on the no-parse list only the outer JSON syntax is checked; the raw body
            // comes back untouched whatever code it contains.
            if(!isNeedParsResult(url)){
                //不需要解析返回值的直接返回请求结果，请求是否成功依赖Http请求的结果处理
                return responseStr;
            }
            // When the reply wraps its payload, e.g. {"result":{"code":200,"data":1}}, responseStr
            // becomes the inner object's text and that inner text is what gets returned on
            // success.
            if (jsonObject.has(RESULT)) {
                responseStr = jsonObject.optString(RESULT);
            }

            // Without a "result" key this parses the same text again, so the code and message are
            // read from the top-level object.
            JSONObject resultObject = new JSONObject(responseStr);

            int errorCode;
            String msg;
            // "code" takes priority; without it "resultCode" is used, and when both are missing
            // the default 400030 sends the reply down the same path as a parse failure.
            if(resultObject.has(CODE)){
                errorCode = resultObject.optInt(CODE);
            }else{
                errorCode = resultObject.optInt(RESULT_CODE, 400030);
            }

            //msg 是否存在以外层返回对象为准，取值来自结果对象
            if (jsonObject.has(RESULT_MSG)) {
                // Whether to use "msg" is decided by the outer object, but the value is read from
                // the inner one; if the inner object lacks "msg", optString gives an empty string
                // rather than falling back to resultDesc.
                msg = resultObject.optString(RESULT_MSG);
            }else{
                msg = resultObject.optString(RESULT_DESC, "Resp Error:" + errorCode);
            }
            // Only the number 200 counts as success. Example: {"resultCode":500,"resultDesc":"x"}
            // has no "result" or "code", so errorCode is 500, msg is "x", and a BaseException("x")
            // with an OPERATION_WEB ErrorInfo is thrown.
            if(errorCode == RESULT_SUSCCEED) {
                return responseStr;
            }else{
                //避免IO，JSONException异常的错误码替换:
                if(errorCode == 400030){
                    // A missing code is reported with the same generic IO message and inner
                    // operation type as unreadable JSON, not as a server error.
                    ErrorInfo errorInfo = ErrorLayer.getErrorLayer(
                            needReportErrorCode ? ErrorDefine.OPERATION_INNER : ErrorDefine.OPERATION_NO_REPORT, 400030);
                    throw new BaseException(NETWORK_EXCEPTION_ERROR_MSG, errorInfo.getErrorCode(), errorInfo);
                }else{
                    ErrorInfo errorInfo = ErrorLayer.getErrorLayer(
                            needReportErrorCode ? ErrorDefine.OPERATION_WEB : ErrorDefine.OPERATION_NO_REPORT, errorCode);
                    // The server's message is only copied into the ErrorInfo when ErrorLayer has
                    // no description of its own for this code.
                    if (errorInfo.getDescription().length() == 0) {
                        errorInfo.setDescription(msg);
                    }
                    throw new BaseException(msg, errorInfo.getErrorCode(), errorInfo);
                }
            }
        }catch (JSONException e) {
            e.printStackTrace();
            // Parse failures become code 400030, the same code used when the status key is
            // missing.
            ErrorInfo errorInfo = ErrorLayer.getErrorLayer(
                    needReportErrorCode ? ErrorDefine.OPERATION_INNER : ErrorDefine.OPERATION_NO_REPORT, 400030);
            throw new BaseException(NETWORK_EXCEPTION_ERROR_MSG, errorInfo.getErrorCode(), errorInfo);
        }
    }

    /**
     * 只校验服务器返回内容是否为合法的json，不解析其中的code
     * @throws BaseException
     */
    private String paraCodeNoParaCode(String responseStr, String url) throws BaseException {

        /**根据错误上报消息定制对应的错误上报等级，如果是不需要上报的消息，则对应消息的等级为NORMAL*/
        boolean needReportErrorCode = isNeedReportErrorCode(url);
        // Parses the body only to prove it is a JSON object and returns its re-serialised text; no
        // status code is checked, so a 500 reply still counts as success here.
        try{
            return new JSONObject(responseStr).toString();
        }catch (JSONException e) {
            e.printStackTrace();
            ErrorInfo errorInfo = ErrorLayer.getErrorLayer(
                    needReportErrorCode ? ErrorDefine.OPERATION_INNER : ErrorDefine.OPERATION_NO_REPORT, 400030);
            throw new BaseException(NETWORK_EXCEPTION_ERROR_MSG, errorInfo.getErrorCode(), errorInfo);
        }
    }


    /**
     * 解析服务器返回的code处理中的内容
     * @throws BaseException
     */
    private String paraCodeNoResult(String responseStr) throws BaseException {
        // Unlike paraCode, this reads status and message only from the top-level keys and always
        // uses the reporting operation types, since there is no URL to look up in the no-report
        // list.
        try{
            JSONObject jsonObject = new JSONObject(responseStr);
            int errorCode;
            // Only "resultCode" is read here; a reply that uses "code" gets the default 400030 and
            // is treated as a parse error.
            errorCode = jsonObject.optInt(RESULT_CODE, 400030);
            String msg = jsonObject.optString(RESULT_DESC, "Resp Error:" + errorCode);
            if(errorCode == RESULT_SUSCCEED) {
                return responseStr;
            }else{
                //避免IO，JSONException异常的错误码替换:
                if(errorCode == 400030){
                    ErrorInfo errorInfo = ErrorLayer.getErrorLayer(ErrorDefine.OPERATION_INNER, 400030);
                    throw new BaseException(NETWORK_EXCEPTION_ERROR_MSG, errorInfo.getErrorCode(), errorInfo);
                }else{
                    ErrorInfo errorInfo = ErrorLayer.getErrorLayer(ErrorDefine.OPERATION_WEB, errorCode);
                    if (errorInfo.getDescription().length() == 0) {
                        errorInfo.setDescription(msg);
                    }
                    throw new BaseException(msg, errorInfo.getErrorCode(), errorInfo);
                }
            }
        }catch (JSONException e) {
            e.printStackTrace();
            ErrorInfo errorInfo = ErrorLayer.getErrorLayer(ErrorDefine.OPERATION_INNER, 400030);
            throw new BaseException(NETWORK_EXCEPTION_ERROR_MSG, errorInfo.getErrorCode(), errorInfo);
        }
    }

    /**
     * 包含参数进行异步的方法调用，可采用自定义的类来实现ApiCallback回调
     * @param methodUrl  请求的方法地址
     * @param params 参数Map
     * @param callback 回调类
     */
    public void postAsyn(final String methodUrl, Map<String,String> params, ApiCallback callback) {

        // Asynchronous path: no parameter validation, no reply parsing and no token retry; the
        // callback receives the raw OkHttp response.
        LogUtil.i(TAG,"postAsyn" + "  url = " + methodUrl);

        //请求构建使用builder方式
        Request.Builder builder = new Request.Builder();
        builder.post(getRequestBody(params));
        // The server address and method path are joined with no separator added, so the slash must
        // be part of one of them.
        builder.url(EZBaseConfig.getServAddr() + methodUrl);
        Call call = getOkHttpClient().newCall(builder.build());//get(请求)方法和post(发送)方法都是通过newCall(request),异步、同步请求
        // enqueue runs the call on OkHttp's dispatcher thread and returns at once, so callback
        // methods are not called on the caller's thread.
        call.enqueue(callback);
    }

    /**
     * 包含参数进行同步的方法调用返回json数据
     * @param methodUrl 请求的方法地址
     * @param params 参数Map（可为空）
     */
    public JSONObject postSynData(String methodUrl, Map<String,String> params) throws BaseException {
        // A null params map is allowed here and gives an empty form body; the other public sync
        // methods call containsKey on params without a null check.
        LogUtil.i(TAG,"postSynData" + "  url = " + methodUrl);

        // 设备相关的接口在调用之前需要知道设备序列号是否合法，其他参数校验和这个类似
        if (params != null) {
            // A non-zero result from the local serial check is used directly as the error code, so
            // the caller sees the specific validation failure.
            if (params.containsKey("deviceSerial")) {
                int serialValidate = Utils.localValidatDeviceSerial(
                        params.get("deviceSerial"));
                if (serialValidate != 0) {
                    ErrorInfo errorInfo = ErrorLayer.getErrorLayer(
                            ErrorDefine.OPERATION_INNER,
                            serialValidate);
                    throw new BaseException(STR_NATIVE_PARAM_ERROR,errorInfo.getErrorCode(),errorInfo);
                }
            }
            if (params.containsKey("channelNo")) {
                // parseInt throws the unchecked NumberFormatException for a non-numeric value,
                // which passes the BaseException catch and reaches the caller as is; only negative
                // numbers map to 400002.
                int channelNo = Integer.parseInt(params.get("channelNo"));
                if (channelNo < 0) {
                    LogUtil.i(TAG, "searchRecordFileByAlarmId, "
                            + "invalid parameters channelNo");
                    ErrorInfo errorInfo = ErrorLayer.getErrorLayer(
                            ErrorDefine.OPERATION_INNER,
                            400002);
                    throw new BaseException(STR_NATIVE_PARAM_ERROR,errorInfo.getErrorCode(),errorInfo);
                }
            }
            if (params.containsKey("cameraNo")) {
                int cameraNo = Integer.parseInt(params.get("cameraNo"));
                if (cameraNo < 0) {
                    LogUtil.i(TAG, "invalid parameters cameraNo");
                    ErrorInfo errorInfo = ErrorLayer.getErrorLayer(
                            ErrorDefine.OPERATION_INNER,
                            400002);
                    throw new BaseException(STR_NATIVE_PARAM_ERROR,errorInfo.getErrorCode(),errorInfo);
                }
            }
        }
        // Validation errors above are thrown before this try, so they never start a token refresh.
        try{
           return postSynDataImp(methodUrl, params);
        } catch (BaseException e){
            e.printStackTrace();
            // Only TOKEN_EXPIRED on a URL outside the no-refresh list gets one token refresh and a single
            // retry. An error from the retry propagates as is, so there is no loop.
            if(e.getErrorCode() == ErrorLayer.TOKEN_EXPIRED && isNeedRefreshToken(methodUrl)){
                try {
                    // With no auth callback registered, the TOKEN_EXPIRED error is rethrown
                    // unchanged.
                    if (EZBaseCoreCallBack.getAuthCallBack() != null) {
                        if (EZBaseCoreCallBack.getAuthCallBack().refreshToken()) {
                            return postSynDataImp(methodUrl, params);
                        } else {
                            // When the refresh fails, the callback is told that a new access token
                            // is needed, and then the original TOKEN_EXPIRED error is thrown
                            // below.
                            EZBaseCoreCallBack.getAuthCallBack().needAuthAccessToken();
                        }
                    }
                }catch (BaseException e1){
                    throw e1;
                }
            }
            throw e;
        }
    }

    /**
     * 使用指定的基本url进行同步请求
     * @param baseUrl 基本url
     * @param methodUrl  请求的方法地址
     * @param params 参数Map
     * @throws BaseException
     */
    public JSONObject postSynData(String baseUrl, String methodUrl, Map<String,String> params)
            throws BaseException {
        // Same validation and single retry as the overload above, but the request goes to the
        // given baseUrl instead of the configured server address.
        LogUtil.i(TAG,"postSynData" + "  baseurl = " + baseUrl + "    url = " + methodUrl);

        // 设备相关的接口在调用之前需要知道设备序列号是否合法，其他参数校验和这个类似
        if (params.containsKey("deviceSerial")) {
            // params is dereferenced without a null check in this overload, so it must not be
            // null.
            int serialValidate = Utils.localValidatDeviceSerial(
                    params.get("deviceSerial"));
            if (serialValidate != 0) {
                ErrorInfo errorInfo = ErrorLayer.getErrorLayer(
                        ErrorDefine.OPERATION_INNER,
                        serialValidate);
                throw new BaseException(STR_NATIVE_PARAM_ERROR,errorInfo.getErrorCode(),errorInfo);
            }
        }
        if (params.containsKey("channelNo")) {
            int channelNo = Integer.parseInt(params.get("channelNo"));
            if (channelNo < 0) {
                LogUtil.i(TAG, "searchRecordFileByAlarmId, "
                        + "invalid parameters channelNo");
                ErrorInfo errorInfo = ErrorLayer.getErrorLayer(
                        ErrorDefine.OPERATION_INNER,
                        400002);
                throw new BaseException(STR_NATIVE_PARAM_ERROR,errorInfo.getErrorCode(),errorInfo);
            }
        }
        if (params.containsKey("cameraNo")) {
            int cameraNo = Integer.parseInt(params.get("cameraNo"));
            if (cameraNo < 0) {
                LogUtil.i(TAG, "invalid parameters cameraNo");
                ErrorInfo errorInfo = ErrorLayer.getErrorLayer(
                        ErrorDefine.OPERATION_INNER,
                        400002);
                throw new BaseException(STR_NATIVE_PARAM_ERROR,errorInfo.getErrorCode(),errorInfo);
            }
        }
        // The refresh and retry are the same as in the single-URL overload, except that a failed
        // refresh does not call needAuthAccessToken here.
        try{
            return postSynDataImp(baseUrl, methodUrl, params);
        } catch (BaseException e){
            e.printStackTrace();
            if(e.getErrorCode() == ErrorLayer.TOKEN_EXPIRED && isNeedRefreshToken(methodUrl)){
                try {
                    if (EZBaseCoreCallBack.getAuthCallBack() != null) {
                        // The retry uses the same baseUrl; refreshToken is expected to update the
                        // token that HttpRequestInterceptor applies to the next request.
                        if (EZBaseCoreCallBack.getAuthCallBack().refreshToken()) {
                            return postSynDataImp(baseUrl, methodUrl, params);
                        }
                    }
                }catch (BaseException e1){
                    throw e1;
                }
            }
            throw e;
        }
    }


    /**
     * 核心的http请求处理，并处理了异常
     */
    private JSONObject postSynDataImp(String methodUrl, Map<String,String> params) throws BaseException {

        // Request core shared by postSynData: builds the POST, runs it on the caller's thread and
        // maps every failure to a BaseException.
        LogUtil.i(TAG,"postSynDataImp" + "    url = " + EZBaseConfig.getServAddr() + methodUrl);

        // With no server address configured, this fails at once with 400031 under the no-report
        // type, without opening a connection.
        if(TextUtils.isEmpty(EZBaseConfig.getServAddr())){
            ErrorInfo errorInfo = ErrorLayer.getErrorLayer(
                    ErrorDefine.OPERATION_NO_REPORT,
                    400031);
            throw new BaseException(NETWORK_EXCEPTION_ERROR_MSG,errorInfo.getErrorCode(),errorInfo);
        }

        // Computed before the request so the IOException and JSONException handlers below can
        // choose the report type.
        boolean needReportErrorCode = isNeedReportErrorCode(methodUrl);
        //请求构建使用builder方式
        Request.Builder builder = new Request.Builder();
        // A null params map gives an empty form body.
        builder.post(getRequestBody(params));
        builder.url(EZBaseConfig.getServAddr() + methodUrl);
        Call call = getOkHttpClient().newCall(builder.build());//get(请求)方法和post(发送)方法都是通过newCall(request),异步、同步请求

        String responseStr;
        try {
            // execute blocks this thread until the reply or a timeout arrives, and body().string()
            // reads the whole body into memory; paraCode throws for any non-200 code, so only
            // successful JSON is parsed into the returned object.
            responseStr = paraCode(call.execute().body().string(), methodUrl);
            return new JSONObject(responseStr);
        } catch (IOException e) {
            // Network failures, timeouts included, become 400031, while unreadable JSON becomes
            // 400030, so callers can tell transport errors from parse errors.
            e.printStackTrace();
            LogUtil.printErrStackTrace(TAG, e.fillInStackTrace());
            ErrorInfo errorInfo = ErrorLayer.getErrorLayer(
                    needReportErrorCode ? ErrorDefine.OPERATION_INNER : ErrorDefine.OPERATION_NO_REPORT,
                    400031);
            throw new BaseException(NETWORK_EXCEPTION_ERROR_MSG,errorInfo.getErrorCode(),errorInfo);
        } catch (JSONException e) {
            // paraCode already turns its own JSON errors into BaseException, so this handler
            // catches only the re-parse of the text that paraCode returned.
            e.printStackTrace();
            LogUtil.printErrStackTrace(TAG, e.fillInStackTrace());
            ErrorInfo errorInfo = ErrorLayer.getErrorLayer(
                    needReportErrorCode ? ErrorDefine.OPERATION_INNER : ErrorDefine.OPERATION_NO_REPORT,
                    400030);
            throw new BaseException(NETWORK_EXCEPTION_ERROR_MSG,errorInfo.getErrorCode(),errorInfo);
        }
    }

    /**
     * 核心的http请求处理，并处理了异常
     * @param methodUrl
     * @param baseUrl
     * @param params
     */
    private JSONObject postSynDataImp(String baseUrl, String methodUrl, Map<String,String> params)
            throws BaseException {

        // Same as the overload above except for the target address; there is no empty-address
        // check here, so the URL is just baseUrl plus methodUrl.
        LogUtil.i(TAG,"postSynDataImp" + "    url = " + baseUrl + methodUrl);
        boolean needReportErrorCode = isNeedReportErrorCode(methodUrl);
        //请求构建使用builder方式
        Request.Builder builder = new Request.Builder();
        builder.post(getRequestBody(params));
        // The two strings are joined as is, so any separating slash must already be in one of
        // them.
        builder.url(baseUrl + methodUrl);
        Call call = getOkHttpClient().newCall(builder.build());//get(请求)方法和post(发送)方法都是通过newCall(request),异步、同步请求

        String responseStr;
        try {
            // The error mapping is the same as in the other overload: non-200 replies throw from
            // paraCode, IOException gives 400031 and JSONException gives 400030.
            responseStr = paraCode(call.execute().body().string(), methodUrl);
            return new JSONObject(responseStr);
        } catch (IOException e) {
            e.printStackTrace();
            LogUtil.printErrStackTrace(TAG, e.fillInStackTrace());
            ErrorInfo errorInfo = ErrorLayer.getErrorLayer(
                    needReportErrorCode ? ErrorDefine.OPERATION_INNER : ErrorDefine.OPERATION_NO_REPORT,
                    400031);
            throw new BaseException(NETWORK_EXCEPTION_ERROR_MSG,errorInfo.getErrorCode(),errorInfo);
        } catch (JSONException e) {
            e.printStackTrace();
            LogUtil.printErrStackTrace(TAG, e.fillInStackTrace());
            ErrorInfo errorInfo = ErrorLayer.getErrorLayer(
                    needReportErrorCode ? ErrorDefine.OPERATION_INNER : ErrorDefine.OPERATION_NO_REPORT,
                    400030);
            throw new BaseException(NETWORK_EXCEPTION_ERROR_MSG,errorInfo.getErrorCode(),errorInfo);
        }
    }

    /**
     * 处理返回值为布尔型的接口调用
     * @param methodUrl
     * @param params
     */
    public boolean postSynBoolean(String methodUrl, Map<String,String> params) throws BaseException {
        // Returns true for a successful call and otherwise throws; it never returns false.
        LogUtil.i(TAG,"postSynBoolean" + "    url = " + methodUrl);
        //对参数中的deviceSerial进行校验
        if (params.containsKey("deviceSerial")) {
            // params must not be null, because containsKey is called on it directly.
            int serialValidate = Utils.localValidatDeviceSerial(
                    params.get("deviceSerial"));
            if (serialValidate != 0) {
                ErrorInfo errorInfo = ErrorLayer.getErrorLayer(
                        ErrorDefine.OPERATION_INNER,
                        serialValidate);
                throw new BaseException(STR_NATIVE_PARAM_ERROR,errorInfo.getErrorCode(),errorInfo);
            }
        }

        //对参数中的channelNo进行校验
        if (params.containsKey("channelNo")) {
            int channelNo = Integer.parseInt(params.get("channelNo"));
            if (channelNo < 0) {
                LogUtil.i(TAG, "searchRecordFileByAlarmId, invalid parameters channelNo");
                ErrorInfo errorInfo = ErrorLayer.getErrorLayer(
                        ErrorDefine.OPERATION_INNER,
                        400002);
                throw new BaseException(STR_NATIVE_PARAM_ERROR,errorInfo.getErrorCode(),errorInfo);
            }
        }
        //对参数中的cameraNo进行校验
        if (params.containsKey("cameraNo")) {
            int cameraNo = Integer.parseInt(params.get("cameraNo"));
            if (cameraNo < 0) {
                LogUtil.i(TAG, "invalid parameters cameraNo");
                ErrorInfo errorInfo = ErrorLayer.getErrorLayer(
                        ErrorDefine.OPERATION_INNER,
                        400002);
                throw new BaseException(STR_NATIVE_PARAM_ERROR,errorInfo.getErrorCode(),errorInfo);
            }
        }
        // Same single-retry rule as postSynData: only TOKEN_EXPIRED on a URL outside the
        // no-refresh list gets one refresh and one more attempt.
        try{
            return postSynBooleanImp(methodUrl, params);
        } catch (BaseException e){
            e.printStackTrace();
            // When refreshToken returns false, the original exception is rethrown and
            // needAuthAccessToken is not called.
            if(e.getErrorCode() == ErrorLayer.TOKEN_EXPIRED && isNeedRefreshToken(methodUrl)){
                try {
                    if (EZBaseCoreCallBack.getAuthCallBack() != null) {
                        if (EZBaseCoreCallBack.getAuthCallBack().refreshToken()) {
                            return postSynBooleanImp(methodUrl, params);
                        }
                    }
                }catch (BaseException e1){
                    throw e1;
                }
            }
            throw e;
        }

    }

    /**
     * Uses the configured server address without checking whether it is empty, unlike
     * postSynDataImp.
     */
    private boolean postSynBooleanImp(String methodUrl, Map<String,String> params)
            throws BaseException {
        LogUtil.i(TAG,"postSynBoolean" +  "    url = " + EZBaseConfig.getServAddr() + methodUrl);
        boolean needReportErrorCode = isNeedReportErrorCode(methodUrl);
        //请求构建使用builder方式
        Request.Builder builder = new Request.Builder();
        builder.post(getRequestBody(params));
        builder.url(EZBaseConfig.getServAddr() + methodUrl);
        Call call = getOkHttpClient().newCall(builder.build());//get(请求)方法和post(发送)方法都是通过newCall(request),异步、同步请求

        try {
            // The checked text is thrown away; a call counts as successful when paraCode returns
            // without throwing, meaning the code was 200 or the URL is on the no-parse list.
            paraCode(call.execute().body().string(), methodUrl);
            // Reached only after paraCode returns, so any non-200 code has already been thrown as
            // a BaseException.
            return true;
        } catch (IOException e) {
            // No JSONException handler is needed because paraCode converts its own JSON errors
            // into BaseException.
            e.printStackTrace();
            LogUtil.printErrStackTrace(TAG, e.fillInStackTrace());
            ErrorInfo errorInfo = ErrorLayer.getErrorLayer(
                    needReportErrorCode ? ErrorDefine.OPERATION_INNER : ErrorDefine.OPERATION_NO_REPORT,
                    400031);
            throw new BaseException(NETWORK_EXCEPTION_ERROR_MSG,errorInfo.getErrorCode(),errorInfo);
        }
    }

    /**
     * 初始化请求的参数，使用POST方式时可通过此方法来传入网络请求的参数
     * @param params 请求参数的Map（可为空）
     * @return FormBody
     */
    private RequestBody getRequestBody(Map<String, String> params) {
        // Builds a urlencoded form; a null or empty map gives an empty body, which is still sent
        // as a POST.
        FormBody.Builder builder = new FormBody.Builder();
        if (params != null) {
            Set<String> keys = params.keySet();
            for (String key : keys) {
                // addEncoded sends keys and values exactly as given, so callers must encode them
                // beforehand.
                builder.addEncoded(key, params.get(key));
                LogUtil.d("post http","post_Params===" + key + "====" + params.get(key));
            }
        }
        return builder.build();
    }

    /**
     * Restricts the client's TLS trust to the two CA certificates bundled in the app's assets, by
     * giving the builder an SSL socket factory whose trust manager uses only this KeyStore.
     */
    private void setCertificates() {

        //为OkHttpClient配置CA证书
        InputStream caInputStream1 = null;
        InputStream caInputStream2 = null;
        try {
            // An empty KeyStore of the platform default type; load(null, null) initialises it so
            // entries can be added.
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);

            //加载 assets 目录下的 entrust 证书，加载失败时仍继续构建TrustManager
            try {
                // The two certificates load in order, so a failure opening or parsing the first
                // skips the second, and the KeyStore is left with whatever was added before the
                // failure.
                CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
                caInputStream1 = EZBaseCore.s_Application.getAssets().open("entrust_ca.cer");
                keyStore.setCertificateEntry("ca1", certificateFactory.generateCertificate(caInputStream1));
                // Both streams are declared outside the try so the finally block can close
                // whichever were opened.
                caInputStream2 = EZBaseCore.s_Application.getAssets().open("entrust_2048_ca.cer");
                keyStore.setCertificateEntry("ca2", certificateFactory.generateCertificate(caInputStream2));
            } catch (OutOfMemoryError e) {
                // OutOfMemoryError is an Error, not an Exception, so it needs its own catch to
                // keep certificate loading failures from stopping client construction.
                LogUtil.printErrStackTrace(TAG, e.fillInStackTrace());
            } catch (Exception e) {
                LogUtil.printErrStackTrace(TAG, e.fillInStackTrace());
            }

            //使用包含上述CA证书的KeyStore构建TrustManager
            TrustManagerFactory trustManagerFactory;
            // The factory holds only the entries in keyStore, so the resulting trust manager
            // accepts server chains ending at those certificates rather than the system store.
            trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);
            final TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            // The cast below needs exactly one X509TrustManager; any other result throws here, is
            // caught as a RuntimeException and logged, and the builder keeps OkHttp's default SSL
            // settings.
            if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                throw new IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers));
            }
            final X509TrustManager trustManager = (X509TrustManager) trustManagers[0];
            // Passing null key managers means the client presents no certificate of its own, and a
            // null SecureRandom lets the provider use its default.
            final SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{trustManager}, null);
            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
            // This sets the factory on the shared builder; it takes effect only because
            // getOkHttpClient calls build() after this method.
            mBuilder.sslSocketFactory(sslSocketFactory, trustManager);
        } catch (RuntimeException e) {
            // Any failure here is only logged, so the client is still built; the Exception catch
            // below covers checked errors such as KeyStore and algorithm lookups.
            LogUtil.printErrStackTrace(TAG, e.fillInStackTrace());
        } catch (Exception e) {
            LogUtil.printErrStackTrace(TAG, e.fillInStackTrace());
        } finally {
            // Each stream is closed separately so a failure closing the first does not stop the
            // second from closing.
            if (caInputStream1 != null) {
                try {
                    caInputStream1.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (caInputStream2 != null) {
                try {
                    caInputStream2.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
