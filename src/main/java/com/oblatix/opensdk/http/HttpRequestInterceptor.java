/*
 * Rewrites each outgoing OkHttp request into a form POST to the same URL. It copies the original
 * form fields and, unless the caller opts out, appends the SDK's common fields: access token,
 * client type, terminal id, OS version, network type, SDK version, app key, package name and app
 * name. The opt-out travels inside the form as the isContainsCommonParams field, which is read
 * here and then dropped from the forwarded body.
 */
package com.oblatix.opensdk.http;

import android.os.Build;
import android.text.TextUtils;

import com.oblatix.opensdk.base.Constant;
import com.oblatix.opensdk.base.EZBaseCore;
import com.oblatix.opensdk.base.EZBaseCoreCallBack;
import com.oblatix.opensdk.base.Utils;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 功能描述:请求拦截器，为表单请求添加公共参数并以 post 重发
 * <p>
 */

public class HttpRequestInterceptor implements Interceptor {

    /**
     * Form field name matched case-insensitively; it is a control flag for this interceptor and
     * never reaches the server.
     */
    public static final String IS_CONTAINS_COMMOM_PARAMS = "isContainsCommonParams";

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        FormBody.Builder newFormBody = new FormBody.Builder();
        RequestBody requestBody = request.body();
        boolean isContainsCommonParams = true;
        // Only a FormBody is copied; for any other body, or none, newFormBody stays empty and the
        // request below is still sent as a POST with that empty form.
        if (requestBody instanceof FormBody) {
            FormBody body = (FormBody) requestBody;
            for (int i = 0; i < body.size(); i++) {
                if (body.encodedName(i).equalsIgnoreCase(IS_CONTAINS_COMMOM_PARAMS)) {
                    // Boolean.parseBoolean yields true only for "true" in any letter case, so a
                    // value such as "yes" or "1" turns the common fields off.
                    isContainsCommonParams = Boolean.parseBoolean(body.encodedValue(i));
                } else {
                    //添加原请求体
                    newFormBody.addEncoded(body.encodedName(i), body.encodedValue(i));
                }
            }
            //添加公共参数
            if(isContainsCommonParams) {
                newFormBody.add("accessToken",
                        EZBaseCoreCallBack.getAuthCallBack() != null &&
                                !TextUtils.isEmpty(EZBaseCoreCallBack.getAuthCallBack().getAccessToken())
                                ? EZBaseCoreCallBack.getAuthCallBack().getAccessToken() : "");
                newFormBody.addEncoded("clientType", String.valueOf(Constant.ANDROID_TYPE));
                newFormBody.addEncoded("featureCode", EZBaseCore.getInstance().getTerminalId());
                newFormBody.addEncoded("osVersion", Build.VERSION.RELEASE);
                newFormBody.addEncoded("netType", EZBaseCore.s_NetType);
                newFormBody.addEncoded("sdkVersion", EZBaseCore.getInstance().getVersion());
                newFormBody.addEncoded("appKey", EZBaseCore.s_mAppKey);
                newFormBody.addEncoded("appID", Utils.getPackageName());
                newFormBody.addEncoded("appName", Utils.getAppName());
            }
        }
        //重构请求
        Request newRequest = request.newBuilder()
                .url(request.url().toString())
                .post(newFormBody.build())
                .build();
        return chain.proceed(newRequest);
    }
}
