/*
 * Turns taps, filter-chip toggles and recenter requests on the map into updates of shared Compose
 * state. A tap point is resolved by tapTarget against the drawn frame layout, then handleMapTap
 * rechecks that frame and writes the selected place, selected pile or a pending camera command.
 * Pile taps go through pileTapAction, which either opens the pile sheet or yields a zoom command.
 * Whenever a zoom or focus command is stored, the camera mode is set to Free first.
 */
package com.prirator.mirage.ui.map

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.prirator.mirage.core.model.Coordinate
import com.prirator.mirage.core.model.Pack
import kotlin.math.hypot

// Reports the current value when the effect starts, and again when it is disposed.
private fun DisposableEffectScope.reportActive(
    onActiveChange: (Boolean) -> Unit,
    active: Boolean,
): DisposableEffectResult {
    onActiveChange(active)
    // Disposal always reports false, whatever value was reported at start.
    return onDispose { onActiveChange(false) }
}

private fun recenterCommand(
    userCoordinate: State<Coordinate?>,
    includeUser: Boolean,
    projection: MapProjection,
    size: MapSize,
    mapFriends: List<MapFriendItem>,
    pack: Pack,
    animated: Boolean,
): MapCameraCommand {
    // The focus list holds the user point plus, for each friend, either its zone outline vertices
    // or its own point; friends always uses the friend's own coordinate, even for zone-only
    // friends.
    val coordinate = userCoordinate.value
    val userPoint = if (includeUser && coordinate != null) projection.point(coordinate) else null
    val focus = buildList {
        if (userPoint != null) add(userPoint)
        for (friend in mapFriends) {
            // A zone-only friend whose zone is missing from the pack, or has fewer than 3
            // vertices, falls back to its own coordinate.
            val zone = if (friend.isZoneOnly) pack.zones.firstOrNull { it.id == friend.zoneId } else null
            // Zone-only friends are framed by their zone outline when it is a real polygon.
            if (zone != null && zone.polygon.size >= 3) {
                for (coordinate in zone.polygon) add(projection.point(coordinate))
            } else {
                add(projection.point(friend.coordinate))
            }
        }
    }
    // side is at least 20: a width of 30 gives 20, a width of 300 gives 150, and the third inset
    // is 23 plus the full height.
    val side = maxOf(20.0, size.width * 0.5)
    val friends = mapFriends.map { it.id to projection.point(it.coordinate) }
    val insets = MapInsets(20.0, side, 23.0 + size.height, side)
    return MapCameraCommand.Recenter(
        focus = focus,
        friends = friends,
        you = userPoint,
        insets = insets,
        animated = animated,
    )
}

private fun handleMapTap(
    resolver: MapFrameResolver,
    onOpenFriend: (String) -> Unit,
    bounds: MapChromeBounds,
    camera: MapCamera,
    selectedPlace: MutableState<MapPlace?>,
    projection: MapProjection,
    selectedPile: MutableState<PositionedPile?>,
    cameraCommand: MutableState<MapCameraCommand?>,
    target: MapTapTarget?,
) {
    if (target == null) {
        // Tapping empty map clears the selected place.
        if (selectedPlace.value != null) selectedPlace.value = null
        return
    }
    // The tap is dropped when there is no drawn frame or the target is not drawn in it.
    val frame = resolver.drawnFrame ?: return
    if (!isDrawn(target, frame)) return
    when (target) {
        is MapTapTarget.Friend -> onOpenFriend(target.id)
        is MapTapTarget.Pile -> {
            // A pile id missing from the frame leaves all state unchanged.
            val pile = frame.piles.firstOrNull { it.id == target.id } ?: return
            selectedPlace.value = null
            val members = pile.members.map { it to projection.point(it.coordinate) }
            when (val action = pileTapAction(
                members,
                bounds.lineBand(camera.viewportSize),
                camera.limits,
                camera.rotation,
            )) {
                PileTapAction.OpenSheet -> selectedPile.value = pile
                is PileTapAction.ZoomToMembers -> {
                    // The mode is set to Free before the zoom command is stored.
                    camera.mode = MapLocationMode.Free
                    cameraCommand.value = action.command
                }
            }
        }
        is MapTapTarget.Place -> {
            // getValue throws if the id is absent from placeById.
            val place = frame.placeById.getValue(target.id).place
            // Tapping the selected place again deselects it.
            selectedPlace.value = if (selectedPlace.value?.id != place.id) place else null
        }
    }
}

private fun toggleFilterChip(
    places: List<MapPlace>,
    chips: MutableState<Set<MapFilterChip>>,
    projection: MapProjection,
    camera: MapCamera,
    cameraCommand: MutableState<MapCameraCommand?>,
    chip: MapFilterChip,
) {
    // Removing a chip only shrinks the set and never moves the camera.
    if (chips.value.contains(chip)) {
        chips.value = chips.value - chip
    } else {
        val selected = chips.value + chip
        chips.value = selected
        // Points come from places matching any selected chip, so adding a chip widens the framed
        // set.
        val points = places
            .filter { place -> selected.any { it.matches(place) } }
            .map { projection.point(it.coordinate) }
        val command = filterCameraCommand(points)
        if (command != null) {
            // A null command leaves the camera alone, and only Focus commands switch the mode to
            // Free.
            if (command is MapCameraCommand.Focus) camera.mode = MapLocationMode.Free
            cameraCommand.value = command
        }
    }
}

// Opens the pile sheet when the members would still form one pile at the scale that fits
// them; otherwise zooms to the members.
fun pileTapAction(
    members: List<Pair<MapFriendItem, MapPoint>>,
    band: MapRect,
    limits: MapCameraMath.ScaleLimits,
    rotation: Double = 0.0,
): PileTapAction {
    // The same 28-unit insets are used to fit the scale and in the zoom command, so the test
    // matches the zoom that follows.
    val insets = MapInsets(28.0, 28.0, 28.0, 28.0)
    val points = members.map { it.second }
    val scale = MapCameraMath.fitScale(points, band, insets, limits, rotation)
    val exactPoints = members.map { (friend, point) -> ExactFriendPoint(friend.id, point, friend.isStale) }
    if (ConstellationGraph.formsSinglePileAtScale(exactPoints, scale)) {
        return PileTapAction.OpenSheet
    }
    return PileTapAction.ZoomToMembers(
        MapCameraCommand.Crew(points, emptyList(), emptyList(), null, insets, null),
    )
}

// Resolves a tap in tiers: close friends and piles, pile pills, placed stages, nearby POIs,
// then looser friend/pile and place radii.
fun tapTarget(pt: MapPoint, frame: MapFrameLayout): MapTapTarget? {
    fun dist(a: MapPoint, b: MapPoint) = hypot(a.x - b.x, a.y - b.y)

    // Stages with no entry in placeById are dropped.
    val stages = frame.placement.placedStages.values.mapNotNull { stage ->
        frame.placeById[stage.id]?.let { stage to it }
    }
    val pois = frame.placement.placedPoiIds
        .mapNotNull { frame.placeById[it] }
        .filter { it.visibility >= 0.35 }

    val close = buildList<Pair<MapTapTarget, Double>> {
        for (friend in frame.friends) {
            val d = dist(pt, friend.screenPoint)
            if (d <= 20.0) add(MapTapTarget.Friend(friend.id) to d)
        }
        for (pile in frame.piles) {
            val d = dist(pt, pile.screenPoint)
            if (d <= 24.0) add(MapTapTarget.Pile(pile.id) to d)
        }
    }
    // Friends and piles compete on distance; on a tie the friend wins because it was added first.
    close.minByOrNull { it.second }?.let { return it.first }

    // The first pile in frame order whose pill contains the point wins, not the nearest.
    frame.piles
        .firstOrNull { pile -> frame.placement.friendPillRects[pile.id]?.contains(pt) == true }
        ?.let { return MapTapTarget.Pile(it.id) }

    // Stages are also taken first-match, by pill rect or within 12 of the place point.
    stages
        .firstOrNull { (stage, place) ->
            stage.pillRect?.contains(pt) == true || dist(pt, place.screenPoint) <= 12.0
        }
        ?.let { return MapTapTarget.Place(it.second.id) }

    pois
        .filter { dist(pt, it.screenPoint) <= 12.5 }
        .minByOrNull { dist(pt, it.screenPoint) }
        ?.let { return MapTapTarget.Place(it.id) }

    // Looser radii for friends and piles (30 and 28) apply only after no place matched closely.
    val loose = buildList<Pair<MapTapTarget, Double>> {
        for (friend in frame.friends) {
            val d = dist(pt, friend.screenPoint)
            if (d <= 30.0) add(MapTapTarget.Friend(friend.id) to d)
        }
        for (pile in frame.piles) {
            val d = dist(pt, pile.screenPoint)
            if (d <= 28.0) add(MapTapTarget.Pile(pile.id) to d)
        }
    }
    loose.minByOrNull { it.second }?.let { return it.first }

    // Each candidate must be within its own radius (stages 32, POIs 26), then the nearest wins: a
    // tap 30 from a stage and 20 from a POI selects the POI.
    val nearest = (stages.map { it.second to 32.0 } + pois.map { it to 26.0 })
        .filter { (place, radius) -> dist(pt, place.screenPoint) <= radius }
        .minByOrNull { dist(pt, it.first.screenPoint) }
    // With no candidate in any tier, the result is null, which handleMapTap treats as an empty-map
    // tap.
    return nearest?.let { MapTapTarget.Place(it.first.id) }
}
