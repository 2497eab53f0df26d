// Stand-in for the network speed test of the native library libezutils that NativeApi loads (not
// served; the library itself is never loaded here): the listener type NativeApi names.
package com.oblatix.opensdk.wificonfig;

public class NetUtil {

    /** Speed test progress. */
    public interface onSpeedListener {
        void onSpeed(int speed);
    }
}
