// Stand-in for the SDK's live-view player (native decoding of a device stream, not served): it runs
// the SDK's own EZRealPlay over the EZStreamBase/EZMediaPlayer stand-ins, so callbacks arrive on the
// main thread as the real player's do.
package com.videogo.openapi;

import android.view.SurfaceHolder;

import com.oblatix.opensdk.stream.EZRealPlay;
import com.oblatix.opensdk.stream.EZStreamParamHelp;

public class EZPlayer {

    private EZRealPlay mRealPlay;

    private EZPlayer(EZRealPlay realPlay) {
        mRealPlay = realPlay;
    }

    public static EZPlayer createPlayer(String deviceSerial, int cameraNo) {
        return new EZPlayer(new EZRealPlay(new EZStreamParamHelp(deviceSerial, cameraNo)));
    }

    public void setOnEZPlayerCallBack(OnEZPlayerCallBack callBack) {
        if (mRealPlay != null) {
            mRealPlay.setOnEZPlayerCallBack(callBack);
        }
    }

    public boolean setSurfaceHold(SurfaceHolder holder) {
        if (mRealPlay == null) {
            return false;
        }
        mRealPlay.setSurfaceHolder(holder);
        return true;
    }

    /** Success or failure arrives through OnEZPlayerCallBack on the main thread. */
    public boolean startRealPlay() {
        return mRealPlay != null && mRealPlay.start();
    }

    public boolean stopRealPlay() {
        if (mRealPlay == null) {
            return false;
        }
        mRealPlay.stop();
        return true;
    }

    public boolean closeSound() {
        return mRealPlay != null && mRealPlay.setSound(false);
    }

    public void release() {
        if (mRealPlay != null) {
            mRealPlay.release();
            mRealPlay = null;
        }
    }
}
