package com.videogo.openapi;

import android.text.TextUtils;

import com.oblatix.opensdk.base.LogUtil;
import com.oblatix.opensdk.stream.EZStreamParamHelp;
import com.oblatix.opensdk.stream.EZStreamPlayManager;

/**
 * Wraps one stream play manager for voice talkback to a device channel. The static factory rejects
 * an empty serial and builds the manager from the serial and channel number. Each control method
 * forwards to the manager; after release() the manager is null, so start and stop return false and
 * the other calls do nothing.
 */
public class EZTalk {
    private static final String TAG  =  "EZTalk";
    private OnEZTalkCallBack mOnEZTalkCallBack;
    //无插件播放模块
    private EZStreamPlayManager streamCtrl = null;

    /**
     * 构造函数
     * @param streamParam 取流参数
     */
    private EZTalk(EZStreamParamHelp streamParam) {
        this.streamCtrl = new EZStreamPlayManager(streamParam , null );
    }

    /**
     * 创建对讲实例
     * @param deviceSerial  设备序列号
     * @param cameraNum  通道号
     * @return 序列号为空时返回null
     */
    public static EZTalk createEZTalk(String deviceSerial, int cameraNum) {
        // The public entry always passes false for isUrl, which only changes the log text.
        return createEZTalk(deviceSerial, cameraNum, false);
    }

    /**
     * 创建对讲实例
     * @param deviceSerial  设备序列号或地址
     * @param cameraNum  通道号
     * @param isUrl  仅用于日志
     * @return 序列号为空时返回null
     */
    private static EZTalk createEZTalk(String deviceSerial,int cameraNum, boolean isUrl) {
        LogUtil.d(TAG, "Enter createEZTalk, ");
        if (TextUtils.isEmpty(deviceSerial)){
            return null;
        }
        LogUtil.d(TAG, "Enter createEZTalk, " + "deviceSerialOrUrl = " + deviceSerial + "  cameraNo = " + cameraNum + " isUrl = " + isUrl);

        EZStreamParamHelp streamParam = new EZStreamParamHelp( deviceSerial , cameraNum );

        return new EZTalk(streamParam);
    }

    /**
     * 释放掉该实例
     */
    public void release(){
        if (streamCtrl == null) {
            return;
        }

        // Detaches the callback before releasing the manager, then clears the reference so later
        // calls hit the null guards.
        streamCtrl.setOnEZTalkCallBack(null);

        streamCtrl.release();
        streamCtrl = null;
    }


    public void setOnEZTalkCallBack(OnEZTalkCallBack onEZTalkCallBack) {
        // The callback is stored even after release, but it is forwarded only while a manager
        // exists.
        this.mOnEZTalkCallBack = onEZTalkCallBack;
        if (streamCtrl == null) {
            return;
        }
        streamCtrl.setOnEZTalkCallBack(mOnEZTalkCallBack);
    }

    /**
     * 开启对讲
     */
    public boolean startVoiceTalk(){
        if (streamCtrl==null){
            return false;
        }
        // A true return only means the request was passed on, not that talkback actually began.
        streamCtrl.startTalkback();
        return true;
    }

    /**
     * 关闭对讲
     */
    public boolean stopVoiceTalk(){
        if (streamCtrl==null){
            return false;
        }
        streamCtrl.stopTalkback();
        return true;
    }

    /**
     * 设置对讲状态
     * @param isEnable
     */
    public void setVoiceTalkStatus(boolean isEnable){
        if (streamCtrl==null){
            return;
        }
        streamCtrl.setTalkbackStatus(isEnable);
    }
}
