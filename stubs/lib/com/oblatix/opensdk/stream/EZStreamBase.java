// Stand-in for the camera stream library's stream base (native player setup, key check and play
// events, not served): the members EZRealPlay uses, on top of EZMediaPlayer.
package com.oblatix.opensdk.stream;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.SurfaceHolder;

import com.oblatix.opensdk.base.ezdclog.params.EZLogStreamClientParams;
import com.videogo.exception.BaseException;
import com.videogo.openapi.OnEZPlayerCallBack;

public abstract class EZStreamBase {

    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /** 0 stream from device parameters, 1 from a url. */
    protected int streamSource;
    protected EZMediaPlayer mediaPlayer;
    protected OnEZPlayerCallBack mOnEZPlayerCallBack;
    private final EZStreamParamHelp mParamHelp;
    private EZLogStreamClientParams mLogParams;
    private SurfaceHolder mSurfaceHolder;

    protected EZStreamBase(EZStreamParamHelp paramHelp) {
        mParamHelp = paramHelp;
        mediaPlayer = new EZMediaPlayer();
        mediaPlayer.setListener(new EZMediaPlayer.Listener() {
            @Override
            public void onPlaySuccess(int videoWidth, int videoHeight) {
                handlePlaySuccess();
                handleVideoSizeChange(videoWidth, videoHeight);
            }
        });
    }

    /** The device stream's source is its serial and camera number. */
    protected void setMediaPlayerData() {
        if (mParamHelp != null) {
            mediaPlayer.setDataSource(mParamHelp.getDeviceSerial() + "/" + mParamHelp.getCameraNo(), false);
        }
    }

    /** The stream can be opened only with a device serial or a url to take it from. */
    protected boolean checkKey() {
        return mParamHelp != null ? !TextUtils.isEmpty(mParamHelp.getDeviceSerial())
                : !TextUtils.isEmpty(mediaPlayer.getDataSource());
    }

    protected Handler getMainHandler() {
        return MAIN_HANDLER;
    }

    protected EZLogStreamClientParams getEZLogStreamClientParams() {
        if (mLogParams == null) {
            mLogParams = new EZLogStreamClientParams();
        }
        return mLogParams;
    }

    protected void setEZLogStreamClientParams(EZLogStreamClientParams params) {
        mLogParams = params;
    }

    public void setOnEZPlayerCallBack(OnEZPlayerCallBack callBack) {
        mOnEZPlayerCallBack = callBack;
    }

    public void setSurfaceHolder(SurfaceHolder holder) {
        mSurfaceHolder = holder;
    }

    public boolean setSound(boolean on) {
        mediaPlayer.setSoundOn(on);
        return true;
    }

    public abstract boolean start();

    public void stop() {
        mediaPlayer.stop();
    }

    public void release() {
        mediaPlayer.stop();
        mOnEZPlayerCallBack = null;
        mSurfaceHolder = null;
    }

    protected abstract void handlePlayerFailed(BaseException exception);

    protected abstract void handlePlaySuccess();

    protected abstract void handleVideoSizeChange(int width, int height);
}
