/*
 * A single shared cache of CameraInfoEx objects. Every method is synchronized on the instance, so
 * adds, lookups and clears from different threads do not interleave.
 */
package com.oblatix.opensdk.base.data;

import com.oblatix.opensdk.http.bean.CameraInfoEx;

import java.util.HashMap;
import java.util.Map;

/**
 * In-memory cache of the cameras fetched from the cloud, keyed by serial and camera number.
 */
public class CameraManager {

    private static final CameraManager s_Instance = new CameraManager();

    private final Map<String, CameraInfoEx> mCameras = new HashMap<String, CameraInfoEx>();

    public static CameraManager getInstance() {
        return s_Instance;
    }

    public synchronized void clearCamera() {
        mCameras.clear();
    }

    public synchronized void addAddedCamera(CameraInfoEx cameraInfo) {
        // The key joins serial and camera number with a slash: serial AB123 with camera 1 gives
        // "AB123/1". Adding the same pair again replaces the earlier entry.
        mCameras.put(cameraInfo.getDeviceSerial() + "/" + cameraInfo.getCameraNo(), cameraInfo);
    }

    public synchronized CameraInfoEx getAddedCamera(String deviceSerial, int cameraNo) {
        // Returns null when no camera with that serial and number has been added since the last
        // clear.
        return mCameras.get(deviceSerial + "/" + cameraNo);
    }
}
