/*
 * Links two points by id with their map positions and a shimmer phase; the edge counts as stale
 * once either end is stale.
 */
package com.prirator.mirage.ui.map

data class ConstellationEdge(
    val fromId: String,
    val toId: String,
    val from: MapPoint,
    val to: MapPoint,
    val shimmerPhase: Double,
    val fromIsStale: Boolean = false,
    val toIsStale: Boolean = false,
) {
    val isStale: Boolean get() = fromIsStale || toIsStale
}
