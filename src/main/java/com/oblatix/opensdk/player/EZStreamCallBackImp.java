/*
 * Sets up the stream client and keeps it supplied with tokens. initEZStream first obtains the
 * stream info manager instance and sets client logging from EZBaseCore.LOGGING. It then registers
 * a global listener whose callbacks are all empty, and finally asks for tokens. The token request
 * runs on a pool thread: it fetches tokens over HTTP only when the client reports none left, then
 * installs them. Clearing tokens means the next request will fetch again, and the STUN server
 * details are passed on to the info manager.
 */
package com.oblatix.opensdk.player;

import com.oblatix.opensdk.base.EZBaseCore;
import com.oblatix.opensdk.base.EZBaseCoreCallBack;
import com.oblatix.opensdk.base.LogUtil;
import com.oblatix.opensdk.base.ThreadPoolUtils;
import com.oblatix.opensdk.data.EZStreamInfoManager;
import com.oblatix.opensdk.http.OblatixHttpApi;
import com.oblatix.stream.EZStreamClientManager;
import com.videogo.exception.BaseException;

import java.util.List;

public class EZStreamCallBackImp implements EZBaseCoreCallBack.EZStreamCallBack {
    private static final String TAG = "EZStreamCallBackImp";

    @Override
    public void initEZStream() {
        // The returned instance is discarded, so this call is made only for its effect of
        // obtaining the manager before the client is configured.
        EZStreamInfoManager.getInstance();
        EZStreamClientManager.create(EZBaseCore.s_Application.getApplicationContext()).setLogPrintEnable(
                EZBaseCore.LOGGING);

        // All six callbacks are empty, so global data, events, preconnect results and statistics
        // reported by the client are ignored.
        EZStreamClientManager.create(EZBaseCore.s_Application.getApplicationContext()).setGlobalListener(
                new EZStreamClientManager.OnGlobalListener() {
                    @Override
                    public void onData(int dataType) {

                    }

                    @Override
                    public void onEvent(String arg0, int arg1, String arg2) {

                    }

                    @Override
                    public void onPreconnectResult(String host, int type, boolean result) {

                    }

                    @Override
                    public void onGlobalEventStatistics(int code, String msg) {

                    }

                    @Override
                    public void onDirectPreConnectStatistics(String id, String msg) {

                    }

                    @Override
                    public void onP2PPreConnectStatistics(String id, String msg) {

                    }
                });

        // The token request is asynchronous, so initEZStream returns before any tokens are
        // installed.
        getEZStreamToken();
    }

    @Override
    public void getEZStreamToken() {
        // The blocking HTTP call runs off the caller's thread, and the caller gets no result or
        // error back.
        ThreadPoolUtils.getFixedThreadPoolRun().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // Tokens are fetched only when the count is exactly zero, so calling this
                    // while tokens remain does nothing.
                    if (EZStreamClientManager.create(EZBaseCore.s_Application).getLeftTokenCount() == 0) {
                        LogUtil.d(TAG, "no left token, need to set tokens");
                        List<String> tokens = OblatixHttpApi.getEZStreamToken();
                        // A null or empty list leaves the client without tokens, and nothing here
                        // retries.
                        if (tokens != null && tokens.size() > 0) {
                            EZStreamClientManager.create(EZBaseCore.s_Application).setTokens(tokens.toArray(new String[tokens.size()]));
                        }
                    }
                } catch (BaseException e) {
                    // HTTP failures are only logged.
                    LogUtil.printErrStackTrace(TAG, e.fillInStackTrace());
                }
            }
        });
    }

    @Override
    public void clearEZStreamToken() {
        // Once the tokens are cleared, the next getEZStreamToken sees a count of zero and fetches
        // a fresh set.
        EZStreamClientManager.create(EZBaseCore.s_Application).clearTokens();
    }

    @Override
    public void initEZServerInfo(String stun1Addr, String stun2Addr, int stun1Port, int stun2Port) {
        // Both STUN address and port pairs are forwarded unchanged.
        EZStreamInfoManager.getInstance().getNetType(stun1Addr, stun2Addr, stun1Port, stun2Port);
    }
}
