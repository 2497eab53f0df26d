// Stand-in for the GSYVideoPlayer library (not served by any registry here; its IJK player is native),
// under the names the app calls: the screen-orientation helper.
package com.shuyu.gsyvideoplayer.utils;

public class OrientationUtils {

    /** Stops following the screen's orientation. */
    public void releaseListener() {
    }
}
