/*
 * Declares static native entry points backed by the ezutils library. The static initializer loads
 * that library when the class is first used, before any native call can run.
 */
package com.oblatix.opensdk.wificonfig;

public class NativeApi {

    static {
        System.loadLibrary("ezutils");
    }

    /**
     * 生成声波配网所需的wave数据
     */
    native static boolean generateWifiConfigWave(String key, byte[] wavedata, byte[] randData,
                                          int waveNum);
    native static void setLogPrintEnable(boolean enable);

    native static long startTest();
    native static void stopTest(long comm);

    //seed
    native static int startSeedTest(String ip, int port, int index, NetUtil.onSpeedListener listener);
    native static void cancelSeedTest();

}
