package com.oblatix.opensdk.base.error;

/**
 * One entry of the cloud's error list (/api/sdk/error/list) or error report.
 */
public class EZOpenSDKErrorInfo {
    public int detailCode;
    public String description;
    public String solution;
}
