package com.lorvalio.scan.access.utils

import android.content.Context
import android.location.LocationManager
import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.BDLocation
import com.baidu.location.LocationClient
import com.baidu.location.LocationClientOption
import com.lorvalio.scan.access.location.LocationListener

/**
 * Starts and stops locating through the Baidu client. The client is shared by all instances, so
 * `LocationHelper().stopLocating()` stops what another instance started.
 */
class LocationHelper {

    companion object {
        private var client: LocationClient? = null
        private var clientContext: Context? = null
    }

    /** Reports one fix to [listener] (on the main thread), then stops. */
    fun startLocating(context: Context, listener: LocationListener) {
        // The application context is kept so the shared client never holds an Activity.
        val app = context.applicationContext
        // A new client is made only for a different application context, and the old one is
        // stopped first.
        if (client == null || clientContext !== app) {
            client?.stop()
            client = LocationClient(app)
            clientContext = app
        }
        val locationClient = client!!
        // Each call gets one fix: the listener leaves the shared client once served.
        locationClient.registerLocationListener(object : BDAbstractLocationListener() {
            override fun onReceiveLocation(location: BDLocation) {
                locationClient.unRegisterLocationListener(this)
                // Removed before calling on, so a listener that throws still does not stay
                // registered.
                listener.onReceiveLocation(location)
            }
        })
        locationClient.setLocOption(LocationClientOption().apply {
            setOpenGps(true)
            scanSpan = 0
        })
        // Stopping first restarts a client that is already running, so every call starts a fresh
        // request.
        locationClient.stop()
        locationClient.start()
    }

    fun stopLocating() {
        // Stops the shared client, including locating started by another instance.
        client?.stop()
    }

    /** Whether the GPS or network provider is switched on. */
    fun isLocationEnabled(context: Context): Boolean {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Either provider being on counts as enabled.
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
            manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }
}
