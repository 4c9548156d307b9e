/*
 * Registered geofence ids, read whole and changed by a set-to-set function.
 */
package com.prirator.mirage.location

/** The geofence ids currently registered. */
interface RegisteredGeofences {
    fun get(): Set<String>
    fun update(change: (Set<String>) -> Set<String>)
}
