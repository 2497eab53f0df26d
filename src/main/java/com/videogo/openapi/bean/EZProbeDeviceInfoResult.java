package com.videogo.openapi.bean;

import com.videogo.exception.BaseException;

/**
 * What a device probe gives: the device info, the error, or both.
 */
public class EZProbeDeviceInfoResult {
    private EZProbeDeviceInfo mEZProbeDeviceInfo;
    private BaseException mBaseException;

    public EZProbeDeviceInfo getEZProbeDeviceInfo() {
        return mEZProbeDeviceInfo;
    }

    public void setEZProbeDeviceInfo(EZProbeDeviceInfo probeDeviceInfo) {
        mEZProbeDeviceInfo = probeDeviceInfo;
    }

    public BaseException getBaseException() {
        return mBaseException;
    }

    public void setBaseException(BaseException baseException) {
        mBaseException = baseException;
    }
}
