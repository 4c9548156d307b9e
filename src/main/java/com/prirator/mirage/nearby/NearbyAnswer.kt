/*
 * Immutable value holding a millisecond timestamp, an rssi reading and p0.
 */
package com.prirator.mirage.nearby

data class NearbyAnswer(
    val atMs: Long,
    val rssi: Int,
    val p0: Int,
)
