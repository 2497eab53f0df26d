/*
 * Handles live playback on top of EZStreamBase, built either from a parameter helper (streamSource
 * 0) or from a raw URL (streamSource 1). start tags the log record with the player UUID and play
 * type 1. If the key check fails, start reports error 400036 instead of starting the player.
 * Failure, success and video-size events are posted to the main handler for the registered
 * callback. On failure the log record is also completed and submitted, unless the error code is
 * 400037.
 */
package com.oblatix.opensdk.stream;

import com.oblatix.opensdk.base.LogUtil;
import com.oblatix.opensdk.base.error.layer.ErrorDefine;
import com.oblatix.opensdk.base.error.layer.ErrorInfo;
import com.oblatix.opensdk.base.error.layer.ErrorLayer;
import com.oblatix.opensdk.base.ezdclog.EZDcLogManager;
import com.oblatix.statistics.RootStatistics;
import com.videogo.exception.BaseException;

public class EZRealPlay extends EZStreamBase {

    public EZRealPlay(EZStreamParamHelp ezStreamParamHelp) {
        super(ezStreamParamHelp);

        streamSource = 0;

        setMediaPlayerData();
    }

    public EZRealPlay(String url){
        // The URL path has no parameter helper, so the URL is given straight to the media player.
        super(null);
        streamSource = 1;

        mediaPlayer.setDataSource(url, false);
    }

    @Override
    public void release() {
        super.release();
    }

    @Override
    public boolean start() {
        // OpId and PlTp are set before the key check, so a failure record also carries them.
        getEZLogStreamClientParams().OpId = mediaPlayer.getUUID();
        getEZLogStreamClientParams().PlTp = 1;

        // When the key check fails, the player is never started and start returns false after
        // reporting the error.
        if(!checkKey()){
            ErrorInfo errorInfo = ErrorLayer.getErrorLayer(ErrorDefine.OPERATION_INNER, 400036);
            handlePlayerFailed(new BaseException(errorInfo));
            return false;
        }

        mediaPlayer.start();

        LogUtil.d("EZStreamBase", "streamsdk. start realplay");
        return true;
    }

    @Override
    public void stop() {
        super.stop();

        handleStopSuccess();
    }

    @Override
    protected void handlePlayerFailed(final BaseException exception){
        LogUtil.d("EZStreamBase", "EZRealPlay. handlePlayerFailed = " + exception.getErrorCode());
        // The callback is read when the posted task runs on the main thread, so a callback cleared
        // before then receives nothing.
        getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if(mOnEZPlayerCallBack != null)
                    mOnEZPlayerCallBack.onPlayFailed(exception);
            }
        });

        // Error 400037 skips the log record entirely: nothing is submitted or cleared.
        if (exception.getErrorCode() != 400037 && mediaPlayer != null) {
            // Read only once the player is known to exist.
            RootStatistics rootStatistics = mediaPlayer.getRootStatistics();
            // The code and cost are written only while ErrCd is still -2. For example, if
            // timebyLong is 1500 ms in the past, Cost becomes 1500; a later failure keeps these
            // values.
            if(getEZLogStreamClientParams().ErrCd == -2){
                getEZLogStreamClientParams().ErrCd = exception.getErrorCode();
                getEZLogStreamClientParams().Cost = (int) (System.currentTimeMillis() - getEZLogStreamClientParams().timebyLong);
            }
            // Via is -1 when the player has no statistics.
            getEZLogStreamClientParams().Via = (rootStatistics != null) ? (rootStatistics.mFirstVIA_OK) : -1;
            EZDcLogManager.getInstance().submit(getEZLogStreamClientParams());

            // Clearing the record after it is submitted means it is sent only once.
            setEZLogStreamClientParams(null);
        }
    }

    @Override
    protected void handlePlaySuccess(){
        LogUtil.d("EZStreamBase", "EZRealPlay. handlePlaySuccess");
        getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if(mOnEZPlayerCallBack != null)
                    mOnEZPlayerCallBack.onPlaySuccess();
            }
        });

        if(mediaPlayer != null){
            // Setting ErrCd to 0 here means a later failure on the same record keeps this code and
            // cost instead of overwriting them.
            getEZLogStreamClientParams().Cost = (int) (System.currentTimeMillis() - getEZLogStreamClientParams().timebyLong);
            RootStatistics rootStatistics = mediaPlayer.getRootStatistics();
            getEZLogStreamClientParams().Via = (rootStatistics != null) ? (rootStatistics.mFirstVIA_OK) : -1;
            getEZLogStreamClientParams().ErrCd = 0;
        }
    }

    @Override
    protected void handleVideoSizeChange(final int width, final int height){
        LogUtil.d("EZStreamBase", "EZRealPlay. handleVideoSizeChange");
        getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if(mOnEZPlayerCallBack != null)
                    mOnEZPlayerCallBack.onVideoSizeChange(width, height);
            }
        });
    }

    /**
     * Stopping has no callback; it is only logged.
     */
    protected void handleStopSuccess(){
        LogUtil.d("EZStreamBase", "EZRealPlay. handleStopSuccess");
    }

}
