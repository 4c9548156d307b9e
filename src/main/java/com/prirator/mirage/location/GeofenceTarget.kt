package com.prirator.mirage.location

import java.time.Instant

/** The geofences a sync should hold at [now], and which of them to register afresh. */
data class GeofenceTarget(
    val wanted: Map<String, WakeCircle>,
    val now: Instant,
    val readd: Set<String> = emptySet(),
)
