/*
 * Serializable tile-set record carrying totals plus per-level entries, deriving only its highest
 * zoom.
 */
package com.prirator.mirage.core.model

import kotlinx.serialization.Serializable

/** Z/X/Y tile precache: what to fetch and how big it is. */
@Serializable
data class MapTilesInfo(
    val urlTemplate: String,
    val tileSize: Int,
    val levels: List<MapTileLevel>,
    val count: Int,
    val bytes: Long,
) {
    /**
     * Largest z across levels, or null when levels is empty; levels at z 3 and 5 give 5.
     */
    val topLevel: Int? get() = levels.maxOfOrNull { it.z }
}
