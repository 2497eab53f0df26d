package com.lorvalio.scan.access.location

import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.BDLocation

/**
 * Receives the fixes [com.lorvalio.scan.access.utils.LocationHelper] reports (the one location listener type of the
 * app; screens subclass it with `object : LocationListener() { ... }`).
 */
abstract class LocationListener : BDAbstractLocationListener() {
    /**
     * Made abstract again so every subclass has to handle the fix.
     */
    abstract override fun onReceiveLocation(location: BDLocation)
}
