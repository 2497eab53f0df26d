// Stand-in for the GSYVideoPlayer library (not served by any registry here; its IJK player is native),
// under the names the app calls: the player's event listener.
package com.shuyu.gsyvideoplayer.listener;

/**
 * Empty here, while the library's interface declares the player's event callbacks.
 */
public interface VideoAllCallBack {
}
