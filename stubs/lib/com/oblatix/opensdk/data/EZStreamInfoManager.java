// Stand-in for the stream library's network info store (STUN servers for the native P2P client,
// not served): it keeps the STUN servers it is handed.
package com.oblatix.opensdk.data;

public class EZStreamInfoManager {

    private static final EZStreamInfoManager s_Instance = new EZStreamInfoManager();

    private String mStun1Addr;
    private String mStun2Addr;
    private int mStun1Port;
    private int mStun2Port;

    public static EZStreamInfoManager getInstance() {
        return s_Instance;
    }

    /** Named as the SDK calls it; it stores the two STUN servers. */
    public synchronized void getNetType(String stun1Addr, String stun2Addr, int stun1Port, int stun2Port) {
        mStun1Addr = stun1Addr;
        mStun2Addr = stun2Addr;
        mStun1Port = stun1Port;
        mStun2Port = stun2Port;
    }
}
