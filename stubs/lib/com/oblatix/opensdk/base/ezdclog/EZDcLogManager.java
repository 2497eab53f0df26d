// Stand-in for the SDK's log and statistics upload to the vendor's collection servers (which can't
// be reached here): records are kept in memory instead of being uploaded.
package com.oblatix.opensdk.base.ezdclog;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class EZDcLogManager {

    private static final EZDcLogManager s_Instance = new EZDcLogManager();

    private final List<Object> mSubmitted = new ArrayList<Object>();

    public static EZDcLogManager getInstance() {
        return s_Instance;
    }

    /** Takes any record (local info, stream client record); a null one is dropped. */
    public synchronized void submit(Object params) {
        if (params != null) {
            mSubmitted.add(params);
        }
    }

    /** Log files would be zipped and sent; nothing leaves the machine here. */
    public void uploadLogFiles(Context context, String appKey, String logDir) {
    }
}
