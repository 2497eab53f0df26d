// Stand-in for the Baidu location SDK's client (com.baidu.location.LocationClient; native, keyed, not served):
// reports the position Android's LocationManager gives (its last known fix, then the updates it delivers; under
// Robolectric the shadow LocationManager's simulated position) to the registered listeners on the main thread.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

    private final LocationManager manager;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<BDAbstractLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    private final LocationListener updates = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            report(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public LocationClient(Context context) {
        manager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void unRegisterLocationListener(BDAbstractLocationListener listener) {
        listeners.remove(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public boolean isStarted() {
        return started;
    }

    public void start() {
        if (started) return;
        started = true;
        try {
            Location last = null;
            for (String provider : manager.getProviders(true)) {
                Location l = manager.getLastKnownLocation(provider);
                if (l != null && (last == null || l.getTime() > last.getTime())) last = l;
            }
            for (String provider : manager.getProviders(true)) {
                manager.requestLocationUpdates(provider, 0L, 0f, updates, Looper.getMainLooper());
            }
            if (last != null) {
                final Location fix = last;
                main.post(() -> report(fix));
            }
        } catch (SecurityException e) {
            // Without location permission this only clears the started flag; Baidu's SDK instead
            // reports a fix carrying an error type.
            started = false;
        }
    }

    public void stop() {
        started = false;
        manager.removeUpdates(updates);
    }

    private void report(Location location) {
        if (!started) return;
        BDLocation fix = new BDLocation(location.getLatitude(), location.getLongitude());
        for (BDAbstractLocationListener l : new ArrayList<>(listeners)) l.onReceiveLocation(fix);
        // Only a span of zero or less ends after one fix; Baidu's SDK also does so below 1000 ms,
        // and here a longer span sets no interval.
        if (option.getScanSpan() <= 0) stop();
    }
}
