/*
 * Names the two travel directions, each with its display label.
 */
package com.prirator.mirage.core.nearby

/** Direction of travel derived from live RSSI samples. */
enum class NearbyTrend(val label: String) {
    Closer("Getting closer"),
    Further("Getting further"),
}
