package com.oblatix.opensdk.base.error;

import com.oblatix.opensdk.http.OblatixHttpApi;
import com.videogo.exception.BaseException;

import java.util.List;

/**
 * Holds the error list fetched from the cloud.
 */
public class EZOpenSDKErrorMamager {

    private static final EZOpenSDKErrorMamager s_Mamager = new EZOpenSDKErrorMamager();

    private List<EZOpenSDKErrorInfo> mErrorInfoList;

    public static EZOpenSDKErrorMamager getMamager() {
        return s_Mamager;
    }

    /** Fetches the list on first use; a failed fetch leaves it null and is tried again next time. */
    public synchronized List<EZOpenSDKErrorInfo> getEZOpenSDKErrorInfoList() {
        if (mErrorInfoList == null) {
            try {
                mErrorInfoList = OblatixHttpApi.getErrorList(null);
            } catch (BaseException e) {
                e.printStackTrace();
            }
        }
        return mErrorInfoList;
    }
}
