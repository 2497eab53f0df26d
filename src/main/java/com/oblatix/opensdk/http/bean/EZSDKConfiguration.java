package com.oblatix.opensdk.http.bean;

/**
 * The SDK configuration the cloud returns from /api/config/info.
 */
public class EZSDKConfiguration {
}
