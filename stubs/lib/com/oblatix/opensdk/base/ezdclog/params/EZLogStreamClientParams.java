// Stand-in for the native stream client's play record that the SDK fills and uploads (part of the
// device-side stream library, not served): the fields the SDK sets.
package com.oblatix.opensdk.base.ezdclog.params;

public class EZLogStreamClientParams {
    public String OpId;
    public int PlTp;
    /** -2 until the first outcome, 0 on success, else the error code. */
    public int ErrCd = -2;
    public int Cost;
    public int Via;
    public long timebyLong = System.currentTimeMillis();
}
