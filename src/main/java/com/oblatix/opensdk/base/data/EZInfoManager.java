/*
 * Caches one server-info record per process, fetched over HTTP through a lazily created singleton.
 * The first successful fetch also submits the device's OS release and model to the log manager,
 * and passes the STUN addresses and ports to the stream callback when one is registered.
 * getServerInfo fetches on the caller's thread, while getServerInfoSyn queues the same fetch on a
 * single worker thread. clearServer drops the cache, so the next call fetches again.
 */
package com.oblatix.opensdk.base.data;

import android.os.Build;

import com.oblatix.opensdk.base.EZBaseCoreCallBack;
import com.oblatix.opensdk.base.JsonUtils;
import com.oblatix.opensdk.base.LogUtil;
import com.oblatix.opensdk.base.ezdclog.EZDcLogManager;
import com.oblatix.opensdk.base.ezdclog.params.EZLogLocalInfoParams;
import com.oblatix.opensdk.http.OblatixHttpApi;
import com.oblatix.opensdk.http.bean.EZServerInfo;
import com.videogo.exception.BaseException;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class EZInfoManager {

    private static final String TAG = "EZInfoManager";

    private static EZInfoManager s_EZInfoManager = null;
    private EZServerInfo mEZServerInfo;
    private volatile boolean isServerNull = false;
    private Object mWaitObject = new Object();
    private String mNetIP;
    private int mNetType;
    private Future future = null;
    /**
     * One worker thread runs queued fetches one at a time, in the order they were submitted.
     */
    public ExecutorService mSingleThreadPool = Executors.newSingleThreadExecutor();
    private EZLogLocalInfoParams localInfoParams = new EZLogLocalInfoParams();

    /**
     * Lazy creation under the class lock, so callers on different threads at first use share one
     * instance.
     */
    public static synchronized EZInfoManager getInstance() {
        if (s_EZInfoManager == null) {
            s_EZInfoManager = new EZInfoManager();
        }
        return s_EZInfoManager;
    }

    /**
     * The OS release and model are read here, but they are submitted only later, on the first
     * successful fetch.
     */
    EZInfoManager() {
        localInfoParams.OS = String.valueOf(Build.VERSION.RELEASE);
        localInfoParams.PhoneType = Build.MODEL;
    }


    /**
     * A cached value returns at once with no network call. Otherwise the fetch runs while holding
     * the instance lock, so concurrent callers wait and then get the cached result. A
     * BaseException or a null response leaves the cache null, and the next call tries again.
     */
    public synchronized EZServerInfo getServerInfo() {
        if (mEZServerInfo != null) {
            return mEZServerInfo;
        }
        try {
            mEZServerInfo = OblatixHttpApi.getServerInfo();
            if (mEZServerInfo != null) {
                LogUtil.d(TAG, "getServerInfo  = " + JsonUtils.toJson(mEZServerInfo));
                // local device info is reported only once, on the first successful fetch
                if (localInfoParams != null) {
                    EZDcLogManager.getInstance().submit(localInfoParams);
                    // Because the params are set to null, a refetch after clearServer does not
                    // submit them again.
                    localInfoParams = null;
                }
                if (EZBaseCoreCallBack.getEZStreamCallBack() != null) {
                    EZBaseCoreCallBack.getEZStreamCallBack().initEZServerInfo(mEZServerInfo.getStun1Addr(), mEZServerInfo.getStun2Addr(), mEZServerInfo.getStun1Port(), mEZServerInfo.getStun2Port());
                }
            }
        } catch (BaseException e) {
            e.printStackTrace();
        }
        return mEZServerInfo;
    }

    /**
     * Returns at once without waiting for the result. A previous fetch that has not finished is
     * cancelled with interrupt before the new one is queued.
     */
    public void getServerInfoSyn() {
        isServerNull = false;
        if (future != null && !future.isDone()) {
            future.cancel(true);
        }
        future = mSingleThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                getServerInfo();
            }
        });
    }

    /**
     * This method shares the lock with getServerInfo, so while a fetch holds the lock it blocks
     * until that fetch finishes. By then the future is done, the cancel is skipped, and the
     * freshly fetched value is still cleared.
     */
    public synchronized void clearServer() {
        if (future != null && !future.isDone()) {
            future.cancel(true);
        }
        mEZServerInfo = null;
    }

}
