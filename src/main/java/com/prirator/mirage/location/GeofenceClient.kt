/*
 * Registers circular geofences keyed by id and removes them by id, and add also receives the
 * current time.
 */
package com.prirator.mirage.location

import java.time.Instant

/**
 * The platform's geofence registry. Only plain circles cross this seam;
 * no platform request type leaks out.
 */
interface GeofenceClient {
    suspend fun remove(ids: List<String>)
    suspend fun add(circles: Map<String, WakeCircle>, now: Instant)
}
