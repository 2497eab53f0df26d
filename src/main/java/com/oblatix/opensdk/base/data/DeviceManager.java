package com.oblatix.opensdk.base.data;

import com.oblatix.opensdk.http.bean.DeviceInfoEx;

import java.util.HashMap;
import java.util.Map;

/**
 * In-memory cache of the devices fetched from the cloud, keyed by serial.
 */
public class DeviceManager {

    private static final DeviceManager s_Instance = new DeviceManager();

    private final Map<String, DeviceInfoEx> mDevices = new HashMap<String, DeviceInfoEx>();

    public static DeviceManager getInstance() {
        return s_Instance;
    }

    public synchronized void clearDevice() {
        mDevices.clear();
    }

    public synchronized void addDevice(DeviceInfoEx deviceInfo) {
        mDevices.put(deviceInfo.getDeviceSerial(), deviceInfo);
    }

    public synchronized void deleteDevice(String deviceSerial) {
        mDevices.remove(deviceSerial);
    }
}
