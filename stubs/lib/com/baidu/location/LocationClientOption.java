// Stand-in for the Baidu location SDK's request options (com.baidu.location.LocationClientOption): only the
// options the app sets; the stand-in client honours the scan span (0 = one fix, then stop).
package com.baidu.location;

public class LocationClientOption {

    private boolean openGps;
    private int scanSpan;

    /**
     * Stored but ignored here.
     */
    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    public boolean isOpenGps() {
        return openGps;
    }

    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public int getScanSpan() {
        return scanSpan;
    }
}
