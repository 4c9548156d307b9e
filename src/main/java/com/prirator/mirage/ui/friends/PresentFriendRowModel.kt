/*
 * Builds the display strings for one present friend from the friend, position, zone and age,
 * delegating the wording to FriendsFormatting.
 */
package com.prirator.mirage.ui.friends

import com.prirator.mirage.core.logic.FriendsFormatting
import com.prirator.mirage.core.model.FriendPosition
import com.prirator.mirage.core.model.Zone
import com.prirator.mirage.data.Friend

/** One friend's row in the present list. A stale row shows no distance or zone detail. */
data class PresentFriendRowModel(
    val friend: Friend,
    val position: FriendPosition,
    val zone: Zone?,
    val distanceMeters: Double?,
    val ageSeconds: Double,
    val viewerHere: Boolean = true,
) {
    val id: String get() = friend.id
    val isStale: Boolean get() = FriendsFormatting.isStale(ageSeconds)

    val locationLabel: String get() = FriendsFormatting.presentPlace(zone?.name, viewerHere)

    /**
     * Stale rows give null first. A known distance wins over the zone. The zone subtitle is used
     * only when the position has no coordinate, so a row with a coordinate but no distance gives
     * null.
     */
    val detailPrefix: String?
        get() {
            if (isStale) return null
            distanceMeters?.let { return FriendsFormatting.distance(it) }
            if (position.coordinate == null) zone?.let { return FriendsFormatting.zoneOnlySubtitle(it) }
            return null
        }
}
