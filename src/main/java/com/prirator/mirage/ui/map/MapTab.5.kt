/*
 * Gives the map tab its hit-test check, its grounds bounds and its camera and "Center on me"
 * decisions, plus a placeholder screen shown when no map can be drawn. A tap target counts only if
 * the current frame actually holds it. The grounds rect is projected from the pack boundary and,
 * when a map image exists, trimmed to the canvas. Camera commands for the crew filter depend on
 * how many distinct points remain. The one-line readers and setters at the end just get or replace
 * the current value of state owned by MapTab and MapScreen.
 */
package com.prirator.mirage.ui.map

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Map
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import com.prirator.mirage.core.model.Coordinate
import com.prirator.mirage.core.model.FestivalSummary
import com.prirator.mirage.core.model.FriendPosition
import com.prirator.mirage.core.model.Group
import com.prirator.mirage.core.model.Me
import com.prirator.mirage.core.model.Pack
import com.prirator.mirage.core.model.TraceEvent
import com.prirator.mirage.core.model.Zone
import com.prirator.mirage.data.Friend
import com.prirator.mirage.ui.components.EmptyState
import com.prirator.mirage.ui.glass.DuskBackground

/**
 * True when the tapped target is actually drawn in the current frame. A target filtered out of
 * the frame is not selectable.
 */
fun isDrawn(target: MapTapTarget, frame: MapFrameLayout): Boolean = when (target) {
    is MapTapTarget.Friend ->
        frame.friends.any { it.id == target.id }
    is MapTapTarget.Pile -> frame.piles.any { it.id == target.id }
    is MapTapTarget.Place -> target.id in frame.placement.placedStages ||
        target.id in frame.placement.placedPoiIds
}

/** Grounds bbox in canvas points. With a map image the bbox is clamped to the canvas; without
 *  one the raw bbox is used. `null` when the boundary is degenerate or the rect is empty. */
private fun groundsRect(pack: Pack, projection: MapProjection): MapRect? {
    // Fewer than three vertices cannot enclose an area, so the projection is never asked for a
    // box.
    if (pack.boundary.size < 3) return null
    // The projection may itself find no bounding rect, and the elvis passes that null straight
    // out.
    var r = projection.boundingRect(pack.boundary) ?: return null
    if (projection.hasMapImage) {
        // Each edge is clamped on its own, e.g. a 1000-wide canvas with minX -50 and maxX 1200
        // gives minX 0 and maxX 1000.
        val minX = r.minX.coerceIn(0.0, projection.canvasSize.width)
        val minY = r.minY.coerceIn(0.0, projection.canvasSize.height)
        val maxX = r.maxX.coerceIn(0.0, projection.canvasSize.width)
        val maxY = r.maxY.coerceIn(0.0, projection.canvasSize.height)
        // Width and height come from the clamped corners, so a box lying wholly off the canvas
        // collapses to zero width or height and is rejected below.
        r = MapRect(
            minX,
            minY,
            maxX - minX,
            maxY - minY,
        )
    }
    // A strict comparison, so a zero-width or zero-height rect yields null just like a degenerate
    // boundary.
    return if (r.width > 0.0 && r.height > 0.0) r else null
}

/**
 * A full-screen placeholder with a fixed title that shows the caller's reason as its message.
 */
@Composable
private fun MapUnavailable(reason: String) {
    DuskBackground()
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 20.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Only the message varies between calls; the icon and title are always the same.
        EmptyState(icon = Icons.Rounded.Map, title = "Map unavailable", message = reason)
    }
}

/** Why "Center on me" can't centre: no position yet, or no centre point on the grounds.
 *  `null` ⇒ it will centre. */
private fun cannotCentreReason(userCoordinate: Coordinate?, center: MapPoint?): String? = when {
    // Checked first, so when both the coordinate and the centre are null the user sees "No
    // position yet."
    userCoordinate == null -> "No position yet."
    center == null -> "Centers on you once you're on the grounds."
    else -> null
}

/**
 * The camera command for the crew filter view. A single distinct point is a `Focus` at a relative
 * zoom of 2.55; two or more distinct points are a `Crew` fit with 28 pt padding on every side.
 */
fun filterCameraCommand(points: List<MapPoint>): MapCameraCommand? = when {
    // An empty list yields no command, so the camera stays where it is.
    points.isEmpty() -> null
    // toSet drops duplicates, e.g. three friends reported at the same point collapse to one Focus
    // instead of a Crew fit over a box with no extent.
    points.toSet().size == 1 -> MapCameraCommand.Focus(points.first(), CameraZoom.Relative(2.55), animated = true)
    else -> MapCameraCommand.Crew(
        points,
        emptyList(),
        emptyList(),
        null,
        MapInsets(top = 28.0, right = 28.0, bottom = 28.0, left = 28.0),
        2.55,
    )
}

/** Remembers a reader that resolves the centre point from the current value of the user's coordinate state. */
@Composable
fun rememberCentrePoint(
    userCoordinateState: State<Coordinate?>,
    isUserOnGrounds: Boolean,
    pack: Pack,
    projection: MapProjection,
): () -> MapPoint? = remember(userCoordinateState, isUserOnGrounds, pack, projection) {
    { centrePoint(userCoordinateState.value, isUserOnGrounds, pack, projection) }
}

// Readers and writers for the state held by MapTab and MapScreen.
private fun readRoutes(s: State<List<List<Coordinate>>>): List<List<Coordinate>> = s.value

/**
 * Each reader returns the state's value at the moment of the call.
 */
private fun readMe(s: State<Me?>): Me? = s.value

private fun readTraces(s: State<Map<String, List<TraceEvent>>>): Map<String, List<TraceEvent>> = s.value

private fun readGroups(s: State<List<Group>>): List<Group> = s.value

private fun readFriends(s: State<List<Friend>>): List<Friend> = s.value

private fun readFriendPositions(s: State<Map<String, FriendPosition>>): Map<String, FriendPosition> = s.value

private fun readCount(s: State<Int>): Int = s.value

private fun readZone(s: State<Zone?>): Zone? = s.value

private fun readFlag(s: State<Boolean>): Boolean = s.value

private fun readFirstFlag(s: State<Boolean?>): Boolean? = s.value

private fun readSecondFlag(s: State<Boolean?>): Boolean? = s.value

/**
 * Returns the lifecycle state as currently held, not a live observer.
 */
private fun readLifecycleState(s: State<Lifecycle.State>): Lifecycle.State = s.value

private fun readFestivalSummary(s: State<FestivalSummary?>): FestivalSummary? = s.value

private fun readScreenFlag(s: State<Boolean>): Boolean = s.value

private fun readStringSet(s: State<Set<String>>): Set<String> = s.value

private fun readSearchQuery(s: State<String>): String = s.value

private fun readPanelOpen(s: State<Boolean>): Boolean = s.value

/**
 * Setters overwrite the whole value, so anything reading that state sees the new value.
 */
private fun setMapLabel(s: MutableState<String>, value: String) { s.value = value }

private fun readProjection(s: State<MapProjection>): MapProjection = s.value
private fun setMapImage(s: MutableState<TiledMapImage?>, value: TiledMapImage?) { s.value = value }
private fun setMapText(s: MutableState<String>, value: String) { s.value = value }
private fun setSearchText(s: MutableState<String>, value: String) { s.value = value }
/**
 * Assigning null clears the pending command.
 */
private fun setCameraCommand(s: MutableState<MapCameraCommand?>, value: MapCameraCommand?) { s.value = value }
/**
 * Replaces the chip set as a whole instead of changing it in place.
 */
private fun setFilterChips(s: MutableState<Set<MapFilterChip>>, value: Set<MapFilterChip>) { s.value = value }
private fun setSelectedPlace(s: MutableState<MapPlace?>, value: MapPlace?) { s.value = value }
/**
 * Null clears the selected pile, the same way null clears the selected place above.
 */
private fun setSelectedPile(s: MutableState<PositionedPile?>, value: PositionedPile?) { s.value = value }
