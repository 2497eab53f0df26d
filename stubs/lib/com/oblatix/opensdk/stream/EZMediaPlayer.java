// Stand-in for the native media player of the camera stream library (decoding and rendering a
// device stream, not served): it "plays" at once and reports to its listener.
package com.oblatix.opensdk.stream;

import com.oblatix.statistics.RootStatistics;

import java.util.UUID;

public class EZMediaPlayer {

    /** What the player reports back to its stream. */
    public interface Listener {
        void onPlaySuccess(int videoWidth, int videoHeight);
    }

    private final String mUUID = UUID.randomUUID().toString();
    private final RootStatistics mRootStatistics = new RootStatistics();
    private Listener mListener;
    private String mDataSource;
    private boolean mPlaying;
    private boolean mSoundOn = true;

    void setListener(Listener listener) {
        mListener = listener;
    }

    public void setDataSource(String source, boolean isLocal) {
        mDataSource = source;
    }

    String getDataSource() {
        return mDataSource;
    }

    public String getUUID() {
        return mUUID;
    }

    public RootStatistics getRootStatistics() {
        return mRootStatistics;
    }

    /** Starts playing: the first frame "arrives" directly (via 0) at 1280x720. */
    public void start() {
        mPlaying = true;
        mRootStatistics.mFirstVIA_OK = 0;
        if (mListener != null) {
            mListener.onPlaySuccess(1280, 720);
        }
    }

    public void stop() {
        mPlaying = false;
    }

    public void setSoundOn(boolean on) {
        mSoundOn = on;
    }
}
