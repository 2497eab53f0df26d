package com.lorvalio.scan.access.receiver

/** Told by [LocationHelper] when locating can start (location services switched on). */
interface LocationCallback {
    /**
     * Called on every provider change, so locationEnabled can be false.
     */
    fun startLocating(locationEnabled: Boolean)
}
