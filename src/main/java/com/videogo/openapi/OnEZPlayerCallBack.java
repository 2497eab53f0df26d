package com.videogo.openapi;

import com.videogo.exception.BaseException;

/**
 * Playback listener. A failure is passed in as a BaseException rather than thrown.
 */
public interface OnEZPlayerCallBack {
    /**
     * 取流播放成功
     */
    void onPlaySuccess();

    /**
     * 取流播放失败
     * @param e
     */
    void onPlayFailed(BaseException e);

    /**
     * 结束播放
     */
    void onCompletion();

    /**
     * 视频尺寸发生变化
     * @param videoWidth
     * @param videoHeight
     */
    void onVideoSizeChange(int videoWidth, int videoHeight);
}
