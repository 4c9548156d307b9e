/*
 * Holds one friend's row inputs and derives a direction readout from them once, exposing that
 * readout's fields to the UI through read-only properties.
 */
package com.prirator.mirage.ui.friends

import com.prirator.mirage.core.logic.DirectionReadout
import com.prirator.mirage.core.logic.FriendsFormatting
import com.prirator.mirage.core.logic.ViewerLocationState
import com.prirator.mirage.core.model.Coordinate
import com.prirator.mirage.core.model.FriendPosition
import com.prirator.mirage.core.model.Group
import com.prirator.mirage.core.model.Zone
import com.prirator.mirage.data.Friend

/** View-state bundle for a friend's direction readout.
 *  Wraps [FriendsFormatting.directionReadout] over the row inputs. */
data class FriendDirectionState(
    val friend: Friend,
    val position: FriendPosition,
    val zone: Zone?,
    val ageSeconds: Double,
    val viewerLocation: ViewerLocationState,
    val sharedGroups: List<Group>,
    val viewerHere: Boolean = true,
) {
    /**
     * Computed eagerly at construction, so changed inputs need a new instance, for example via
     * copy; every getter below reads this stored value.
     */
    val readout: DirectionReadout = FriendsFormatting.directionReadout(
        position,
        zone,
        ageSeconds,
        viewerLocation,
        viewerHere,
    )

    val isStale: Boolean get() = readout.isStale

    /**
     * Read from the raw position, not the readout: true whenever a coordinate is present,
     * regardless of staleness or viewer location.
     */
    val hasExactPosition: Boolean get() = position.coordinate != null

    val targetCoordinate: Coordinate? get() = readout.targetCoordinate

    val exactDistanceMeters: Double? get() = readout.exactDistanceMeters

    val isVeryClose: Boolean get() = readout.isVeryClose

    val primaryReadout: String get() = readout.primaryReadout

    val isNumericDistanceReadout: Boolean get() = readout.isNumericDistanceReadout

    val zoneOnlyPrefix: String? get() = readout.zoneOnlyPrefix

    val exactPositionZoneName: String? get() = readout.exactPositionZoneName
}
