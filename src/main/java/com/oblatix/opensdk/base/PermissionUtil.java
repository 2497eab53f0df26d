/*
 * Checks whether this process holds a named Android permission, using the application context
 * saved by EZBaseCore.initSDK.
 */
package com.oblatix.opensdk.base;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

/**
 * 用于sdk内部权限检查
 */
public class PermissionUtil {
    /**
     * Every exception is printed and reported as false, including a null permission and the null
     * context seen before initSDK runs. So false means either denied or not checkable.
     */
    public static boolean checkSelfPermission(String permission){
        try{
            if (permission == null) {
                throw new IllegalArgumentException("permission is null");
            }

            final Context context = EZBaseCore.s_Application;
            if(context.checkPermission(permission, Process.myPid(), Process.myUid())
                    == PackageManager.PERMISSION_GRANTED){
                return true;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return false;
    }
}
