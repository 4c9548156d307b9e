/*
 * Builds the Friends screen list as a pure function of friends, live positions, zones and the
 * viewer's location, with no state held between calls. build narrows friends to a scope, indexes
 * them and the zones by id, and keeps only the positions of scoped friends. It orders those
 * positions with FriendSorting and turns them into present rows, computing a distance where
 * possible. The scoped friends left over become not-here rows, and both kinds are split into
 * Direct and Connected categories. chipSelection and nonePresentMessage read the same selection
 * inputs, and the DIRECT_FILTER sentinel ties their scope wording to build's scoping.
 */
package com.prirator.mirage.ui.friends

import com.prirator.mirage.core.FriendSorting
import com.prirator.mirage.core.Geometry
import com.prirator.mirage.core.logic.FriendsFormatting
import com.prirator.mirage.core.logic.ViewerLocationState
import com.prirator.mirage.core.model.FriendPosition
import com.prirator.mirage.core.model.Zone
import com.prirator.mirage.data.Friend

/**
 * Pure construction of the Friends screen's presence-first list.
 *
 * Friends are narrowed either by a **stage** chip (the friends whose positions carry that
 * [FriendPosition.zoneId]) or by the selected group scope. Present rows come from the live positions of
 * the scoped friends; the remaining scoped friends form the "not here" rows. Both are bucketed into the
 * Direct-first [FriendsCategory] sections (Friends → Connected). It carries no I/O and no coroutines.
 */
object FriendsListBuilder {

    /** Sentinel selection meaning "the direct-only scope"; used only when no stage chip is active. */
    const val DIRECT_FILTER = "direct"

    /** The chip that is selected: a stage wins over a group, no group means everyone. */
    fun chipSelection(stageZoneId: String?, selectedGroupId: String?): FilterChipSelection = when {
        // The stage is tested first, so a stage chip wins even when a group is also set; for
        // example, stage "z1" with group "g" gives Stage.
        stageZoneId != null -> FilterChipSelection.Stage
        selectedGroupId == null -> FilterChipSelection.Everyone
        else -> FilterChipSelection.Group(selectedGroupId)
    }

    /**
     * Empty-state text for the current selection. A stage name takes precedence; otherwise the wording
     * depends on whether the viewer is at the event and on the selected scope. [happening] appends " yet".
     */
    fun nonePresentMessage(
        stageName: String?,
        selectedGroupId: String?,
        happening: Boolean = true,
        atEvent: Boolean = false,
    ): String {
        // The suffix is worked out up front, but the stage message below never uses it.
        val suffix = if (happening) " yet" else ""
        if (stageName != null) {
            // A stage message ignores both happening and atEvent.
            return "No one is at $stageName right now"
        }
        return if (atEvent) {
            when {
                selectedGroupId == null -> "No one is here$suffix"
                // The selection is compared as a plain string, so any selectedGroupId equal to
                // DIRECT_FILTER gets the direct-friends wording.
                selectedGroupId == DIRECT_FILTER -> "None of your friends are here$suffix"
                else -> "No one in this crew is here$suffix"
            }
        } else {
            when {
                selectedGroupId == null -> "No one is on the grounds$suffix"
                selectedGroupId == DIRECT_FILTER -> "None of your friends are on the grounds$suffix"
                else -> "No one in this crew is on the grounds$suffix"
            }
        }
    }

    /**
     * Build the list for the current [selectedGroupId] (null = everyone, [DIRECT_FILTER] = direct friends
     * only, else a group id) and optional [stageZoneId]. A non-null [stageZoneId] overrides the group
     * scope: only friends with a position in that zone are kept.
     *
     * @param ageOf seconds since a position was last published.
     * @param stageZoneId null = no stage chip; else the stage's zone id.
     * @param viewerHere passed through to each present row.
     * @param guestIds when set, restricts the "not here" rows to these friend ids.
     * @param happening passed to each category; the none-present state is only shown while happening.
     *
     * Present and not-here rows are each split on [Friend.isDirect] into the Direct ("Friends") and
     * Connected buckets; a bucket with no rows is dropped, and the headers show only when both render.
     */
    fun build(
        friends: List<Friend>,
        positions: Collection<FriendPosition>,
        zones: List<Zone>,
        viewerLocation: ViewerLocationState,
        selectedGroupId: String?,
        ageOf: (FriendPosition) -> Double,
        stageZoneId: String? = null,
        viewerHere: Boolean = true,
        guestIds: Set<String>? = null,
        happening: Boolean = true,
    ): FriendsListResult {
        // With a stage picked it's the sole filter; otherwise the selected group/scope chip governs.
        val poi = stageZoneId
        // Only one rule applies here: a stage, everyone, direct only, or group membership, checked
        // in that order.
        val scoped: List<Friend> = when {
            poi != null -> {
                // Under a stage, group membership is not checked, so a friend with a position in
                // the zone is kept whatever group is selected.
                val atStage = positions
                    .filter { it.zoneId == poi }
                    .mapTo(HashSet()) { it.id }
                // Filtering keeps the input order of friends, and the not-here sort below relies
                // on that list.
                friends.filter { it.id in atStage }
            }
            selectedGroupId == null -> friends
            selectedGroupId == DIRECT_FILTER -> friends.filter { it.isDirect }
            else -> friends.filter { selectedGroupId in it.groupIds }
        }

        // Lookups keep the first entry for a repeated id.
        val friendById = HashMap<String, Friend>()
        // Because of putIfAbsent, every later lookup by id returns the first Friend with that id.
        for (friend in scoped) {
            friendById.putIfAbsent(friend.id, friend)
        }
        val zoneById = HashMap<String, Zone>()
        for (zone in zones) {
            zoneById.putIfAbsent(zone.id, zone)
        }

        // Only positions of in-scope friends (the position id is the friend id).
        val timed = positions.filter { it.id in friendById }

        // Presence ordered by the shared sorting rule against the viewer's on-grounds position.
        val ageById = timed.associate { it.id to ageOf(it) }
        // Ages are computed once per position. When position ids repeat, associate keeps the last
        // age, so all positions sharing an id share that age. Every id in timed is a key of
        // ageById, so getValue finds a value for any position taken from timed.
        val orderedPresence = FriendSorting.sorted(
            friends = timed,
            me = viewerLocation.onGroundsCoordinate,
            zones = zones,
            age = { pos -> ageById.getValue(pos.id) },
            name = { id -> friendById[id]?.name.orEmpty() },
        )
        val here = viewerLocation.onGroundsCoordinate
        val presentRows = orderedPresence
            .mapNotNull { pos ->
                val person = friendById[pos.id] ?: return@mapNotNull null
                val age = ageById.getValue(pos.id)
                // A missing zoneId, or an id not found in zones, leaves the row's zone null.
                val zone = pos.zoneId?.let(zoneById::get)
                // Distance only when both sides have a location and the friend's position isn't stale.
                val distance = if (here != null && pos.coordinate != null && !FriendsFormatting.isStale(age)) {
                    Geometry.distance(here, pos.coordinate!!)
                } else {
                    // Distance is null when the viewer is off the grounds, when the friend has no
                    // coordinate, or when the friend's age counts as stale.
                    null
                }
                PresentFriendRowModel(
                    friend = person,
                    position = pos,
                    zone = zone,
                    distanceMeters = distance,
                    ageSeconds = age,
                    viewerHere = viewerHere,
                )
            }

        // Not-here = scoped friends without a present row (limited to guests when given), in natural-name order.
        val presentIds = presentRows.mapTo(HashSet()) { it.id }
        // A null guestIds applies no limit, while an empty set removes every not-here row. Present
        // rows are never limited by guestIds.
        val notHere = scoped
            .filter { it.id !in presentIds && (guestIds == null || it.id in guestIds) }
            .sortedWith(compareBy(NaturalNameOrder) { it.name })

        // Direct-first bucketing; headers only when both buckets render.
        val (presentDirect, presentConnected) = presentRows.partition { it.friend.isDirect }
        // partition keeps order, so the presence sort and the name sort both carry through within
        // each bucket.
        val (notHereDirect, notHereConnected) = notHere.partition { it.isDirect }
        val hasDirect = presentDirect.isNotEmpty() || notHereDirect.isNotEmpty()
        val hasConnected = presentConnected.isNotEmpty() || notHereConnected.isNotEmpty()
        // If there are only direct rows, for example, hasConnected is false and the single Direct
        // category is built with a null header.
        val showBucketHeaders = hasDirect && hasConnected

        // Each category carries both its present and not-here rows; empty categories drop out.
        val categories = buildList {
            // Direct is added before Connected, which gives the Direct-first section order that
            // FriendsListResult flattens.
            if (hasDirect) {
                add(
                    FriendsCategory(
                        kind = FriendsCategoryKind.Direct,
                        heading = if (showBucketHeaders) "Friends" else null,
                        present = presentDirect,
                        notHere = notHereDirect,
                        foldsNotHere = happening,
                    ),
                )
            }
            // A Connected category is added only when it has at least one present or not-here row.
            if (hasConnected) {
                add(
                    FriendsCategory(
                        kind = FriendsCategoryKind.Connected,
                        heading = if (showBucketHeaders) "People you're connected with" else null,
                        present = presentConnected,
                        notHere = notHereConnected,
                        foldsNotHere = happening,
                    ),
                )
            }
        }

        // The none-present state only applies while happening and with no present rows.
        val showsNonePresent = happening && presentRows.isEmpty()
        // categories may be empty when no friend is in scope. showsNonePresent stays false while
        // not happening, even when there are no present rows.
        return FriendsListResult(
            categories = categories,
            showsNonePresent = showsNonePresent,
        )
    }
}
