/*
 * Decides which people the map draws under the hidden chip set and builds pile labels.
 * pileStageName turns a cluster into a stage name or null, and pilePillLabel and
 * pileAccessibilityLabel use that name, falling back to a plain friends count when it is null.
 */
package com.prirator.mirage.ui.map

import com.prirator.mirage.core.Geometry
import com.prirator.mirage.core.model.Coordinate
import com.prirator.mirage.core.model.Zone
import com.prirator.mirage.core.model.ZoneKind

internal fun isPersonDrawn(
    isDirect: Boolean,
    groupIds: List<String>,
    hidden: Set<String>,
): Boolean {
    // A direct contact shows unless the Direct chip is hidden; otherwise a
    // person shows if at least one of their groups is visible, or if they
    // are neither direct nor in any group.
    if (!isDirect || "__direct__" in hidden) {
        // One visible group is enough, even for a direct contact whose Direct chip is hidden.
        if (groupIds.any { it !in hidden }) return true
        // Every group is hidden at this point: a direct or grouped person is not drawn, while one
        // with neither is.
        if (isDirect || groupIds.isNotEmpty()) return false
    }
    return true
}

/** Name the stage a cluster sits on, or null when it's not on one.
 *  Uses the mean position of non-stale members, or of all members when all are stale. */
internal fun pileStageName(members: List<MapFriendItem>, zones: List<Zone>): String? {
    if (members.isEmpty()) return null
    val live = members.filter { !it.isStale }
    // Never empty because members is non-empty, so the divisions below stay defined.
    val basis = live.ifEmpty { members }
    val lat = basis.sumOf { it.coordinate.lat } / basis.size
    val lon = basis.sumOf { it.coordinate.lon } / basis.size
    // Only a stage-kind zone names the pile; any other zone, or no zone, gives null.
    Geometry.zone(Coordinate(lat, lon), zones)?.let { zone ->
        if (zone.kind == ZoneKind.stage) return zone.name
    }
    return null
}

internal fun pilePillLabel(stageName: String?, count: Int, ageText: String): String {
    return if (stageName != null) "$stageName · $count · $ageText"
    else "$count friends · $ageText"
}

internal fun pileAccessibilityLabel(stageName: String?, count: Int, ageText: String): String {
    return if (stageName != null) "$count friends at $stageName, latest $ageText"
    else "$count friends, latest $ageText"
}
