package com.oblatix.opensdk.http;

import okhttp3.Callback;

/**
 * Callback of HttpUtils.postAsyn: okhttp's Callback, receiving the raw response.
 */
public abstract class ApiCallback implements Callback {
}
