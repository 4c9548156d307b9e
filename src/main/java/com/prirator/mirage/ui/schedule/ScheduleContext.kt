/*
 * Holds one snapshot of pack data, friend positions and viewer state, together with navigation
 * callbacks, so the Schedule tab's views read everything from a single object. The data fields are
 * plain values captured at construction. The function fields send user actions back to whoever
 * built the context: switching parts, pushing, popping or replacing routes, and jumping to the
 * map. Only the savers map is derived, and it is computed lazily on first read.
 */
package com.prirator.mirage.ui.schedule

import com.prirator.mirage.core.WatchedSet
import com.prirator.mirage.core.logic.SetFaces
import com.prirator.mirage.core.model.Coordinate
import com.prirator.mirage.core.model.FriendPosition
import com.prirator.mirage.core.model.Pack
import com.prirator.mirage.core.logic.ScheduleIndex
import com.prirator.mirage.data.Friend
import com.prirator.mirage.data.PackStore
import java.io.File
import java.time.Instant

/**
 * Everything the Schedule tab's flows share, bundled at the tab root and read by the leaf views.
 */
class ScheduleContext(
    val pack: Pack,
    val index: ScheduleIndex,
    val phase: PackStore.Phase,
    val now: Instant,
    val friendsById: Map<String, Friend>,
    val friendsByZone: Map<String, List<FriendPosition>>,
    val savedBy: Map<String, List<String>>,
    /** The viewer-side record per set, keyed by set id. */
    val watchedBySetId: Map<String, WatchedSet>,
    /** Where the viewer is right now, if known. */
    val userCoordinate: Coordinate?,
    /** Whether the viewer is in the grounds. */
    val isOnGrounds: Boolean,
    /** The age of a friend's position. */
    val ageOf: (FriendPosition) -> Double,
    /** The instant ages are measured against. */
    val ageNow: Instant,
    /** A pack asset file by name, or null when the pack doesn't carry it. */
    val assetFile: (String) -> File?,
    /** Schedule tab selection. */
    val part: SchedulePart,
    /** Switch the Schedule tab's part. */
    val selectPart: (SchedulePart) -> Unit,
    /** Push a route onto the stack. */
    val push: (ScheduleRoute) -> Unit,
    /** Pop the top route off the stack. */
    val back: () -> Unit,
    /** Switch to the Map tab focused on the given id. */
    val showOnMap: (String) -> Unit,
    /** Replace the top of the stack with a route. */
    val replaceTop: (ScheduleRoute) -> Unit,
    /** Whether an overlay is open over the shell. */
    val isOverShell: Boolean,
) {
    /** Saved-by friends per set, computed once per context. */
    val saversBySetId: Map<String, List<Friend>> by lazy {
        // Built from the savedBy id lists and the friend roster, with the id and name accessors
        // passed in. Only the values of friendsById are used, not its keys. The result is computed
        // once per context and is not refreshed if the input maps change afterwards.
        SetFaces.saversBySetId(
            savedBy,
            friendsById.values.toList(),
            Friend::id,
            Friend::name,
        )
    }
}
