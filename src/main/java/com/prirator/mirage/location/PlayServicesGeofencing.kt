package com.prirator.mirage.location

import java.time.Instant

/** A [GeofenceClient] with immediate add and remove calls. */
interface PlayServicesGeofencing : GeofenceClient {
    /** Registers [circles], calling [onSuccess] once they are added. */
    fun addNow(circles: Map<String, WakeCircle>, now: Instant, onSuccess: () -> Unit)

    /** Removes the circles with these ids. */
    fun removeNow(ids: List<String>)

    /** Removes every circle. */
    fun removeAllNow()
}
