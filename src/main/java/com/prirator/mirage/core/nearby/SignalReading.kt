package com.prirator.mirage.core.nearby

/** What an observation step produced. */
data class SignalReading(
    val reset: Boolean,
    val median: Double,
    val smoothed: Double,
    val x: Double,
    val step: NearbyStep,
    val trend: NearbyTrend?,
)
