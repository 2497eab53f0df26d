// Stand-in for the native stream client (stream tokens, preconnect and global events of the camera
// stream library, not served): it keeps the stream tokens it is given.
package com.oblatix.stream;

import android.content.Context;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

public class EZStreamClientManager {

    /** Global events of the stream client. */
    public interface OnGlobalListener {
        void onData(int dataType);

        void onEvent(String arg0, int arg1, String arg2);

        void onPreconnectResult(String host, int type, boolean result);

        void onGlobalEventStatistics(int code, String msg);

        void onDirectPreConnectStatistics(String id, String msg);

        void onP2PPreConnectStatistics(String id, String msg);
    }

    private static EZStreamClientManager s_Instance;

    private final Deque<String> mTokens = new ArrayDeque<String>();
    private OnGlobalListener mGlobalListener;
    private boolean mLogPrintEnable;

    public static synchronized EZStreamClientManager create(Context context) {
        if (s_Instance == null) {
            s_Instance = new EZStreamClientManager();
        }
        return s_Instance;
    }

    public void setLogPrintEnable(boolean enable) {
        mLogPrintEnable = enable;
    }

    public void setGlobalListener(OnGlobalListener listener) {
        mGlobalListener = listener;
    }

    public synchronized int getLeftTokenCount() {
        return mTokens.size();
    }

    public synchronized void setTokens(String[] tokens) {
        mTokens.clear();
        mTokens.addAll(Arrays.asList(tokens));
    }

    public synchronized void clearTokens() {
        mTokens.clear();
    }
}
