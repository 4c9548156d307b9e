/*
 * Immutable value pairing a ground id with a circular area and optional expiry.
 */
package com.prirator.mirage.location

import com.prirator.mirage.core.model.Coordinate
import java.time.Instant

data class WakeCircle(
    val groundId: String,
    val center: Coordinate,
    val radiusM: Double,
    val expiresAt: Instant?,
)
