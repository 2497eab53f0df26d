// Stand-in for the camera stream library's talkback manager (two-way audio with a device, not
// served): talk starts and stops at once and reports through OnEZTalkCallBack on the main thread.
package com.oblatix.opensdk.stream;

import android.os.Handler;
import android.os.Looper;

import com.videogo.openapi.OnEZTalkCallBack;

public class EZStreamPlayManager {

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final EZStreamParamHelp mParamHelp;
    private OnEZTalkCallBack mOnEZTalkCallBack;
    private boolean mTalking;
    private boolean mTalkEnabled = true;

    public EZStreamPlayManager(EZStreamParamHelp paramHelp, Object playView) {
        mParamHelp = paramHelp;
    }

    public void setOnEZTalkCallBack(OnEZTalkCallBack callBack) {
        mOnEZTalkCallBack = callBack;
    }

    public void startTalkback() {
        mTalking = true;
        post(true);
    }

    public void stopTalkback() {
        if (mTalking) {
            mTalking = false;
            post(false);
        }
    }

    /** Half-duplex switch: whether the phone side may speak. */
    public void setTalkbackStatus(boolean enable) {
        mTalkEnabled = enable;
    }

    public void release() {
        mTalking = false;
        mOnEZTalkCallBack = null;
    }

    private void post(final boolean started) {
        final OnEZTalkCallBack callBack = mOnEZTalkCallBack;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callBack == null) {
                    return;
                }
                if (started) {
                    callBack.onTalkSuccess();
                } else {
                    callBack.onTalkStoped();
                }
            }
        });
    }
}
