// Stand-in for the GSYVideoPlayer library (not served by any registry here; its IJK player is native),
// under the names the app calls: the player manager.
package com.shuyu.gsyvideoplayer;

import com.shuyu.gsyvideoplayer.model.VideoOptionModel;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

import java.util.ArrayList;
import java.util.List;

public class GSYVideoManager {

    private static final GSYVideoManager INSTANCE = new GSYVideoManager();

    private List<VideoOptionModel> optionModelList = new ArrayList<>();

    public static GSYVideoManager instance() {
        return INSTANCE;
    }

    public void setOptionModelList(List<VideoOptionModel> options) {
        optionModelList = new ArrayList<>(options);
    }

    /** Releases every player: none plays afterwards. */
    public static void releaseAllVideos() {
        StandardGSYVideoPlayer.releaseAll();
    }
}
