// Stand-in for the GSYVideoPlayer library (not served by any registry here; its IJK player is native),
// under the names the app calls: the player view. There is no decoder here, so a
// started stream counts as playing until it is paused or released.
package com.shuyu.gsyvideoplayer.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.shuyu.gsyvideoplayer.listener.VideoAllCallBack;

import java.util.ArrayList;
import java.util.List;

public class StandardGSYVideoPlayer extends FrameLayout {

    private static final List<StandardGSYVideoPlayer> PLAYERS = new ArrayList<>();

    private final ImageView backButton;
    private final ImageView startButton;
    private final TextView titleTextView;
    private final ImageView fullscreenButton;
    private String url;
    private boolean playing;
    private boolean paused;
    private VideoAllCallBack callBack;

    public StandardGSYVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        backButton = new ImageView(context);
        startButton = new ImageView(context);
        titleTextView = new TextView(context);
        fullscreenButton = new ImageView(context);
        addView(backButton);
        addView(startButton);
        addView(titleTextView);
        addView(fullscreenButton);
        PLAYERS.add(this);
    }

    public ImageView getBackButton() {
        return backButton;
    }

    public View getStartButton() {
        return startButton;
    }

    public TextView getTitleTextView() {
        return titleTextView;
    }

    public ImageView getFullscreenButton() {
        return fullscreenButton;
    }

    public String getUrl() {
        return url;
    }

    public boolean setUp(String url, boolean cacheWithPlay, String title) {
        this.url = url;
        titleTextView.setText(title);
        return true;
    }

    public void setVideoAllCallBack(VideoAllCallBack callBack) {
        // Kept but never called here, while the library reports preparation, completion and errors
        // through this callback.
        this.callBack = callBack;
    }

    /** Starts playing the set-up stream. */
    public void startPlayLogic() {
        playing = url != null;
        paused = false;
    }

    /** Whether a stream is playing (or paused). */
    public boolean isInPlayingState() {
        return playing;
    }

    /** Pauses. */
    public void onVideoPause() {
        paused = playing;
    }

    /** Resumes after a pause. */
    public void onVideoResume() {
        paused = false;
    }

    public static void releaseAll() {
        for (StandardGSYVideoPlayer player : PLAYERS) {
            player.playing = false;
            player.paused = false;
        }
        PLAYERS.clear();
    }
}
