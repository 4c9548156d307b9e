/*
 * One location reading fed to GroundsTracker, which drops reducedAccuracy samples before any other
 * check.
 */
package com.prirator.mirage.core

import com.prirator.mirage.core.model.Coordinate
import java.time.Instant

data class LocationSample(
    val coordinate: Coordinate,
    val accuracyM: Double,
    val at: Instant,
    val reducedAccuracy: Boolean,
)
