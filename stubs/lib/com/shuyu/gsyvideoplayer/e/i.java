// Stand-in for the GSYVideoPlayer library (not served by any registry here; its IJK player is native),
// under the obfuscated names the app calls: the screen-orientation helper.
package com.shuyu.gsyvideoplayer.e;

public class i {

    /** Stops following the screen's orientation. */
    public void d() {
    }
}
