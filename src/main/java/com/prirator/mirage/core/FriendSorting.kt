/*
 * Orders friends for display and finds friends present at a set. sorted places each friend in a
 * tier, then orders by distance from the viewer, name and id. friendsAtSet checks each friend's
 * zone and report time against the zone and time span of the set's stage.
 */
package com.prirator.mirage.core

import com.prirator.mirage.core.logic.FriendsFormatting
import com.prirator.mirage.core.model.Coordinate
import com.prirator.mirage.core.model.FestivalSet
import com.prirator.mirage.core.model.FriendPosition
import com.prirator.mirage.core.model.Pack
import com.prirator.mirage.core.model.Schedule
import com.prirator.mirage.core.model.Zone

object FriendSorting {
    fun sorted(
        friends: List<FriendPosition>,
        me: Coordinate?,
        zones: List<Zone>,
        age: (FriendPosition) -> Double,
        name: (String) -> String,
    ): List<FriendPosition> {
        val zoneCenter = mutableMapOf<String, Coordinate>()
        for (z in zones) {
            // putIfAbsent keeps the first zone's center when ids repeat.
            zoneCenter.putIfAbsent(z.id, z.center)
        }

        class Key(
            val friend: FriendPosition,
            val tier: Int,
            val distance: Double,
            val name: String,
        )

        // Tiers: 0 = own coordinate, 1 = zone center, 2 = no location, 3 = stale (ordered by age).
        val keys = friends.map { f ->
            val coord = f.coordinate
            /**
             * The zone center is the fallback position when the friend has no coordinate of their
             * own.
             */
            val zoneCoord = f.zoneId?.let { zoneCenter[it] }
            val a = age(f)
            /**
             * Stale friends go to tier 3 with their age in the distance slot, so older reports
             * sort later.
             */
            if (FriendsFormatting.isStale(a)) {
                Key(f, 3, a, name(f.id))
            } else {
                val (tier, coord2) =
                    when {
                        coord != null -> 0 to coord
                        zoneCoord != null -> 1 to zoneCoord
                        else -> 2 to null
                    }
                // Without the viewer's position or a target coordinate, distance is 0.0, so name
                // alone orders that tier.
                val distance = if (me == null || coord2 == null) 0.0 else Geometry.distance(me, coord2)
                Key(f, tier, distance, name(f.id))
            }
        }

        // Id breaks ties between equal names, so equal keys still get a fixed order.
        return keys
            .sortedWith(compareBy({ it.tier }, { it.distance }, { it.name }, { it.friend.id }))
            .map { it.friend }
    }

    fun friendsAtSet(
        set: FestivalSet,
        friends: List<FriendPosition>,
        schedule: Schedule,
        pack: Pack,
    ): List<FriendPosition> {
        // A set with no span, an unknown stage or a stage without a zone yields no friends.
        val span = SetsWatched.span(set, schedule.sets, pack.days) ?: return emptyList()
        val stage = pack.stages.firstOrNull { it.id == set.stageId } ?: return emptyList()
        val zoneId = stage.zoneId ?: return emptyList()
        return friends.filter { f ->
            f.zoneId == zoneId && span.contains(f.at)
        }
    }
}
