/*
 * Resolves three optional module implementations (auth, logging and streaming) by class name
 * through reflection, so base code can call them without a compile-time dependency. Each getter
 * creates its class once with the no-argument constructor and caches the object in a static field.
 * When the class is absent or cannot be created, the getter returns null and tries again on the
 * next call. Callers treat null as "module not present" and skip the related step. The nested
 * interfaces define what each module must implement.
 */
package com.oblatix.opensdk.base;

import android.content.Context;
import android.util.Log;

public class EZBaseCoreCallBack {

    private static final String TAG = "EZBaseCoreCallBack";
    private static BaseAuthCallBack  s_AuthCallBack = null;
    private static XLogCallBack s_XLogCallBack = null;
    private static EZStreamCallBack s_EZStreamCallBack = null;

    public static BaseAuthCallBack getAuthCallBack() {
        // The named class must implement BaseAuthCallBack, or the cast throws ClassCastException,
        // which is not caught here. The inner check is reached only when the field is null, so it
        // always creates the instance.
        if (s_AuthCallBack == null) {
            try {
                Class<?> clazz = Class.forName("com.oblatix.opensdk.auth.BaseAuthCallBackImp");
                if (s_AuthCallBack == null || !(s_AuthCallBack.getClass() == clazz)) {
                    s_AuthCallBack = (BaseAuthCallBack) clazz.newInstance();
                }
            } catch (ClassNotFoundException e1) {
                // Nothing is cached on failure, so a missing class is looked up and logged again
                // on every call. The logging goes through LogUtil, which itself calls
                // getXLogCallBack.
                LogUtil.printErrStackTrace(TAG, e1);
                return null;
            } catch (java.lang.InstantiationException e) {
                LogUtil.printErrStackTrace(TAG, e);
                return null;
            } catch (IllegalAccessException e) {
                LogUtil.printErrStackTrace(TAG, e);
                return null;
            }
        }
        return s_AuthCallBack;
    }

    /**
     * Same lookup pattern for the stream module. initSDK and clearCacheData skip their stream
     * steps when this returns null.
     */
    public static EZStreamCallBack getEZStreamCallBack() {
        if (s_EZStreamCallBack == null) {
            try {
                Class<?> clazz = Class.forName("com.oblatix.opensdk.player.EZStreamCallBackImp");
                if (s_EZStreamCallBack == null || !(s_EZStreamCallBack.getClass() == clazz)) {
                    s_EZStreamCallBack = (EZStreamCallBack) clazz.newInstance();
                }
            } catch (ClassNotFoundException e1) {
                LogUtil.printErrStackTrace(TAG, e1);
                return null;
            } catch (java.lang.InstantiationException e) {
                LogUtil.printErrStackTrace(TAG, e);
                return null;
            } catch (IllegalAccessException e) {
                LogUtil.printErrStackTrace(TAG, e);
                return null;
            }
        }
        return s_EZStreamCallBack;
    }

    /**
     * Failures are written with android.util.Log instead of LogUtil, because LogUtil picks its
     * output path by calling this method and would re-enter it.
     */
    public static XLogCallBack getXLogCallBack() {
        if (s_XLogCallBack == null) {
            try {
                Class<?> clazz = Class.forName("com.oblatix.opensdk.xlog.XLogCallBackImp");
                if (s_XLogCallBack == null || !(s_XLogCallBack.getClass() == clazz)) {
                    s_XLogCallBack = (XLogCallBack) clazz.newInstance();
                }
            } catch (ClassNotFoundException e) {
                Log.d(TAG, e.getMessage());
                return null;
            } catch (java.lang.InstantiationException e) {
                Log.d(TAG, e.getMessage());
                return null;
            } catch (IllegalAccessException e) {
                Log.d(TAG, e.getMessage());
                return null;
            }
        }
        return s_XLogCallBack;
    }

    /**
     * Implemented by the auth module. The two domain getters feed EZBaseConfig's address lookups,
     * and getAccessToken decides EZBaseCore.isLogin.
     */
    public interface BaseAuthCallBack {

        /**
         * 获取域名
         * @return
         */
        String getAreaDomain();

        /**
         * 获取鉴权域名
         * @return
         */
        String getAuthDomain();

        /**
         * 获取auth token
         * @return access token
         */
        String getAccessToken();

        /**
         * 设置auth token
         * @param accessToken
         */
        void setAccessToken(String accessToken);

        /**
         * oauth token 过期／无效
         */
        void needAuthAccessToken();

        boolean refreshToken();
    }


    /**
     * Logger implementation. LogUtil forwards every call here when one is loaded, and initSDK
     * starts log upload from the directory that initLogParams returns.
     */
    public interface XLogCallBack {

        /**
         * 初始化xlog参数
         * @param context
         * @param appKey
         * @return 需要上传源日志目录
         */
        String initLogParams(Context context, String appKey);

        void setDebug();

        /**
         * 显示日志同步通知栏
         * @param context
         * @param showNotification 是否显示
         */
        void showNotifaction(Context context, int showNotification);


        /**
         * 打印异常堆栈
         * @param tag
         * @param e
         * @param fmt
         * @param args
         */
        void printErrStackTrace(String tag, Throwable e, String fmt, Object... args);

        void printErrStackTrace(String tag, Throwable tr);

        void w(String tag, String msg);

        void w(String tag, String msg, Exception e);

        void i(String tag, String msg);

        void v(String tag, String msg);

        void e(String tag, String msg);

        void w(String tag, Exception e);

        void e(String tag, String msg, Exception e);

        void d(String tag, String msg);

        void d(String tag, String msg, Exception e);

    }

    /**
     * Stream module hooks: initSDK calls initEZStream, and clearCacheData calls
     * clearEZStreamToken.
     */
    public interface EZStreamCallBack{

        void initEZStream();

        void clearEZStreamToken();

        /**
         * 请求Stream鉴权
         */
        void getEZStreamToken();

        /**
         * Hands the two STUN servers of the server info to the stream side.
         */
        void initEZServerInfo(String stun1Addr, String stun2Addr, int stun1Port, int stun2Port);

    }

}
