/*
 * Holds one friend's overlay data (position, groups, zone, age) as an immutable value; staleness
 * is derived from the age rather than stored.
 */
package com.prirator.mirage.ui.map

import com.prirator.mirage.core.model.Coordinate
import com.prirator.mirage.ui.components.AgeFormatting

/**
 * A friend prepared for overlay rendering. Pure value + derived helpers.
 */
data class MapFriendItem(
    val id: String,
    val name: String,
    val photoUrl: String?,
    val coordinate: Coordinate,
    val groupIds: List<String>,
    val ageSeconds: Double,
    val isZoneOnly: Boolean,
    val zoneId: String? = null,
    val zoneName: String? = null,
    val isDirect: Boolean = false,
) {
    /**
     * Recomputed from ageSeconds through AgeFormatting on every read, so it follows the age field
     * of each copy.
     */
    val isStale: Boolean get() = AgeFormatting.isStale(ageSeconds)
}
