/*
 * Listens for location-provider changes while an activity lives. On each change it tells a
 * LocationCallback whether GPS or network location is now on, as judged by the utils
 * LocationHelper. The receiver is registered in the constructor, so watching begins at creation;
 * call unregister once the activity no longer needs the updates.
 */
package com.lorvalio.scan.access.receiver

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import android.os.Build

/**
 * Watches the location-services switch for [activity] while it lives: when the user turns location on, [callback]
 * is told to start locating. [unregister] stops watching.
 */
class LocationHelper(private val activity: Activity, private val callback: LocationCallback) {

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == LocationManager.PROVIDERS_CHANGED_ACTION) {
                // The broadcast only says that providers changed, so the switch state is read
                // again here; the callback gets false when both providers are off.
                callback.startLocating(com.lorvalio.scan.access.utils.LocationHelper().isLocationEnabled(context))
            }
        }
    }
    /**
     * Starts true because init has already registered the receiver. The flag stops a second
     * unregister from calling unregisterReceiver again, which would throw.
     */
    private var registered = true

    init {
        val filter = IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION)
        // On API 33 and up the receiver is registered as not exported; system broadcasts such as
        // this one still reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        else activity.registerReceiver(receiver, filter)
    }

    fun unregister() {
        if (registered) {
            registered = false
            activity.unregisterReceiver(receiver)
        }
    }
}
