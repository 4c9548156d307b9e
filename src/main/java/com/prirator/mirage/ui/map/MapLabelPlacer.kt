/*
 * Lays out map labels in screen space so that markers and pills do not overlap. place() first
 * stamps reserved rects, friend avatars and the user marker as obstacles. It then admits the
 * selected stage and POI, visible stage discs with their pills in prominence order, friend pills
 * (freshest first) and finally POI discs, and each accepted rect grows the shared `placed` list
 * that later candidates must avoid. computeStageTiers ranks stages into tiers whose
 * minFillMultiple gates them by zoom. offsetsOf turns a result into anchor-relative offsets that
 * the next place() call takes as `previous`, so a label keeps its last spot while that spot stays
 * free.
 */
package com.prirator.mirage.ui.map

import androidx.compose.runtime.Immutable
import com.prirator.mirage.core.model.Schedule
import com.prirator.mirage.core.model.SetKind
import com.prirator.mirage.core.model.Stage
import com.prirator.mirage.core.model.Zone
import com.prirator.mirage.core.model.ZoneKind
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.sin

/** Screen-space label placement for map markers. */
object MapLabelPlacer {
    /**
     * Gap between a friend avatar's edge and a beside pill; isBeside adds 0.5 dp of slack to it.
     */
    const val FRIEND_PILL_GAP_DP: Double = 3.0

    const val LARGEST_PLACE_DISC_DP: Double = 40.0

    /**
     * A stage is leading when its count reaches this share of the busiest stage's count, e.g.
     * busiest 20 sets gives a threshold of 5.
     */
    const val MAIN_STAGE_SET_SHARE: Double = 0.25

    /**
     * Lowest relativeZoom at which a non-forced secondary stage passes place()'s zoom filter;
     * leading stages use 1.0.
     */
    const val SECONDARY_STAGE_FILL_MULTIPLE: Double = 1.35

    /**
     * Lowest relativeZoom for the remaining, minor stages.
     */
    const val MINOR_STAGE_FILL_MULTIPLE: Double = 1.85

    /**
     * Inset from every viewport edge that stamps and pills must respect, both in isInsideViewport
     * and in the friend pill bounds.
     */
    const val VIEWPORT_EDGE_DP: Double = 8.0

    /**
     * Padding added to each accepted rect before it joins an obstacle list, so later rects keep at
     * least this distance from it.
     */
    private const val OBSTACLE_MARGIN_DP = 2.0

    /**
     * Lets a zoom that equals a tier's multiple pass despite floating-point error.
     */
    private const val ZOOM_EPSILON = 1e-6

    /**
     * Side of the square obstacle stamped around the user's own location.
     */
    private const val USER_OBSTACLE_DIAMETER_DP = 40.0

    /**
     * Largest allowed gap between a farther friend pill and its avatar; it also bounds the ring
     * walk.
     */
    const val FARTHEST_NAME_GAP_DP: Double = 120.0

    /**
     * Sixteen unit vectors tried at each ring: the four axes first, then the diagonals, then the
     * 22.5° in-betweens, so axis spots win at equal distance.
     */
    private val fartherLabelDirections: List<MapPoint> =
        listOf(
            90.0, 270.0, 0.0, 180.0, 45.0, 135.0, 315.0, 225.0,
            67.5, 112.5, 292.5, 247.5, 22.5, 157.5, 337.5, 202.5,
        ).map { degrees ->
            val radians = degrees * PI / 180.0
            MapPoint(cos(radians), sin(radians))
        }

    /**
     * One stage marker; isFilterForced bypasses the zoom gate and stamp collisions, and isSelected
     * takes the stage out of normal placement.
     */
    @Immutable
    data class StageInput(
        val id: String,
        val screenPoint: MapPoint,
        val discDiameterDp: Double,
        val pillSizeDp: MapSize,
        val prominenceRank: Int,
        val minFillMultiple: Double,
        val isSelected: Boolean = false,
        val isFilterForced: Boolean = false,
    )

    /**
     * prominenceRank is the stage's position in computeStageTiers' ordering, where lower means
     * more prominent.
     */
    @Immutable
    data class StageTier(
        val prominenceRank: Int,
        val minFillMultiple: Double,
    )

    /**
     * Friends with a smaller ageSeconds choose their pill spot first.
     */
    @Immutable
    data class FriendInput(
        val id: String,
        val screenPoint: MapPoint,
        val avatarDiameterDp: Double,
        val pillSizeDp: MapSize,
        val ageSeconds: Double,
    )

    /**
     * POIs with visibility at or below 0.02 are dropped; higher visibility places earlier.
     */
    @Immutable
    data class PoiInput(
        val id: String,
        val screenPoint: MapPoint,
        val discDiameterDp: Double,
        val visibility: Double,
        val isSelected: Boolean = false,
        val isFilterForced: Boolean = false,
    )

    /**
     * A null pillRect means the disc was placed but no free pill spot was found.
     */
    @Immutable
    data class PlacedStage(
        val id: String,
        val pillRect: MapRect?,
    )

    /**
     * Starts on the pill's edge nearest the avatar and ends on the avatar's rim.
     */
    @Immutable
    data class MapLeaderLine(
        val start: MapPoint,
        val end: MapPoint,
    )

    /**
     * visibleFriendPillIds is always the key set of friendPillRects.
     */
    @Immutable
    data class PlacementResult(
        val visibleFriendPillIds: Set<String>,
        val friendPillRects: Map<String, MapRect>,
        val placedStages: Map<String, PlacedStage>,
        val placedPoiIds: Set<String>,
        val friendLeaderLines: Map<String, MapLeaderLine> = emptyMap(),
    )

    /**
     * Each offset runs from a marker's anchor to its pill's top-left corner.
     */
    @Immutable
    data class LabelOffsets(
        val friends: Map<String, MapPoint>,
        val stages: Map<String, MapPoint>,
    ) {
        companion object {
            val NONE = LabelOffsets(friends = emptyMap(), stages = emptyMap())
        }
    }

    /**
     * Entries without a matching input anchor are dropped, e.g. a pill at (110, 50) whose anchor
     * is (100, 60) yields the offset (10, -10).
     */
    fun offsetsOf(
        result: PlacementResult,
        friends: List<FriendInput>,
        stages: List<StageInput>,
    ): LabelOffsets {
        val friendAnchors = friends.associate { it.id to it.screenPoint }
        val stageAnchors = stages.associate { it.id to it.screenPoint }
        val friendOffsets = result.friendPillRects.mapNotNull { (id, rect) ->
            val anchor = friendAnchors[id] ?: return@mapNotNull null
            id to MapPoint(rect.x - anchor.x, rect.y - anchor.y)
        }.toMap()
        val stageOffsets = result.placedStages.values.mapNotNull { placed ->
            val rect = placed.pillRect ?: return@mapNotNull null
            val anchor = stageAnchors[placed.id] ?: return@mapNotNull null
            placed.id to MapPoint(rect.x - anchor.x, rect.y - anchor.y)
        }.toMap()
        return LabelOffsets(friends = friendOffsets, stages = stageOffsets)
    }

    /**
     * Orders stages by music set count, then total set count, then zone score (all descending),
     * then input order. Stages at or above the leading share get multiple 1.0. The non-leading
     * ones are split, with the first half rounded up becoming secondary and the rest minor.
     * Example: 7 stages with 2 leading gives 5 others, 3 secondary and thresholdRank 5, so indices
     * 0–1 are leading, 2–4 secondary and 5–6 minor.
     */
    fun computeStageTiers(
        stages: List<Stage>,
        zones: List<Zone>,
        schedule: Schedule?,
    ): Map<String, StageTier> {
        if (stages.isEmpty()) return emptyMap()
        val musicSetCounts = HashMap<String, Int>()
        val setCounts = HashMap<String, Int>()
        // A null schedule leaves both maps empty, so the else branch marks every stage leading.
        schedule?.sets?.forEach { set ->
            setCounts[set.stageId] = (setCounts[set.stageId] ?: 0) + 1
            if (set.kind == SetKind.music) {
                musicSetCounts[set.stageId] = (musicSetCounts[set.stageId] ?: 0) + 1
            }
        }
        val zonesById = zones.associateBy { it.id }
        // withIndex keeps the input position as the last tie-break, so the order is deterministic.
        val ordered = stages.withIndex().sortedWith(
            compareByDescending<IndexedValue<Stage>> { musicSetCounts[it.value.id] ?: 0 }
                .thenByDescending { setCounts[it.value.id] ?: 0 }
                .thenByDescending { stageZoneScore(zonesById[it.value.zoneId]) }
                .thenBy { it.index },
        )
        // Main stages carry at least a quarter of the busiest stage's sets.
        val leading: (Stage) -> Boolean = when {
            // The leading test follows the sort's primary key, so leading stages always occupy the
            // first leadingCount positions.
            musicSetCounts.values.maxOrNull()?.let { it > 0 } == true ->
                { stage -> (musicSetCounts[stage.id] ?: 0) >= musicSetCounts.values.maxOrNull()!! * MAIN_STAGE_SET_SHARE }
            setCounts.values.maxOrNull()?.let { it > 0 } == true ->
                { stage -> (setCounts[stage.id] ?: 0) >= setCounts.values.maxOrNull()!! * MAIN_STAGE_SET_SHARE }
            else -> { _: Stage -> true }
        }
        val leadingCount = ordered.count { leading(it.value) }
        val nonLeadingCount = ordered.size - leadingCount
        // Rounds up, e.g. 5 non-leading gives 3 secondary.
        val secondaryCount = (nonLeadingCount + 1) / 2
        val thresholdRank = leadingCount + secondaryCount
        val tiers = HashMap<String, StageTier>(ordered.size)
        ordered.forEachIndexed { index, entry ->
            tiers[entry.value.id] = StageTier(
                index,
                when {
                    leading(entry.value) -> 1.0
                    index < thresholdRank -> SECONDARY_STAGE_FILL_MULTIPLE
                    else -> MINOR_STAGE_FILL_MULTIPLE
                },
            )
        }
        return tiers
    }

    /**
     * Shoelace area of the zone polygon in lon/lat units, scaled by 1e6, plus 1.0 for stage-kind
     * zones. A square with 0.001 sides scores 1.0 (2.0 if stage kind). A missing zone or one with
     * fewer than 3 points contributes no area.
     */
    internal fun stageZoneScore(zone: Zone?): Double {
        if (zone == null) return 0.0
        val area = if (zone.polygon.size < 3) {
            0.0
        } else {
            abs(
                zone.polygon.mapIndexed { index, point ->
                    val next = zone.polygon[(index + 1) % zone.polygon.size]
                    point.lon * next.lat - next.lon * point.lat
                }.sum(),
            ) * 0.5
        }
        val kindWeight = if (zone.kind == ZoneKind.stage) 1.0 else 0.0
        return kindWeight + area * 1_000_000.0
    }

    /**
     * The order of steps below is the priority order, because every step tests against obstacles
     * added by the earlier ones.
     */
    fun place(
        viewportSize: MapSize,
        relativeZoom: Double,
        friends: List<FriendInput>,
        userScreenPoint: MapPoint?,
        stages: List<StageInput>,
        pois: List<PoiInput>,
        reserved: List<MapRect>,
        previous: LabelOffsets = LabelOffsets.NONE,
    ): PlacementResult {
        // A degenerate viewport yields an empty result.
        if (viewportSize.width <= 1.0 || viewportSize.height <= 1.0) {
            return PlacementResult(emptySet(), emptyMap(), emptyMap(), emptySet())
        }
        val viewport = MapRect(0.0, 0.0, viewportSize.width, viewportSize.height)
        // Anchors more than 80 dp outside any edge are ignored completely.
        val cullBounds = MapRect(
            -80.0,
            -80.0,
            viewportSize.width + 160.0,
            viewportSize.height + 160.0,
        )
        val placed = ArrayList<MapRect>(1 + reserved.size + friends.size * 2 + stages.size * 2 + pois.size)
        val reservedObstacles = ArrayList<MapRect>(reserved.size)
        // Zero-area reserved rects are dropped. The rest also go into reservedObstacles because
        // forced stamps check only those.
        reserved
            .filter { rect -> rect.width > 0.0 && rect.height > 0.0 }
            .forEach { rect ->
                val obstacle = rect.expand(OBSTACLE_MARGIN_DP)
                reservedObstacles.add(obstacle)
                placed.add(obstacle)
            }
        // Each avatar becomes a square 1 dp larger in radius, e.g. 32 dp becomes 34 dp, so stages
        // and POIs avoid it.
        friends.filter { input -> cullBounds.contains(input.screenPoint) }.forEach { input ->
            val radius = input.avatarDiameterDp * 0.5 + 1.0
            placed.add(
                MapRect(
                    input.screenPoint.x - radius,
                    input.screenPoint.y - radius,
                    radius * 2.0,
                    radius * 2.0,
                ),
            )
        }
        if (userScreenPoint != null && cullBounds.contains(userScreenPoint)) {
            placed.add(
                MapRect(
                    userScreenPoint.x - USER_OBSTACLE_DIAMETER_DP * 0.5,
                    userScreenPoint.y - USER_OBSTACLE_DIAMETER_DP * 0.5,
                    USER_OBSTACLE_DIAMETER_DP,
                    USER_OBSTACLE_DIAMETER_DP,
                ),
            )
        }
        val placedStages = mutableMapOf<String, PlacedStage>()
        val placedPoiIds = mutableSetOf<String>()
        // The selected stage is handled separately, and the rest are placed by rank with id as the
        // tie-break.
        val visibleStages = stages.filterNot { it.isSelected }
            .filter { stage ->
                cullBounds.contains(stage.screenPoint) &&
                    (stage.isFilterForced || relativeZoom + ZOOM_EPSILON >= stage.minFillMultiple)
            }
            .sortedWith(
                compareBy<StageInput> { it.prominenceRank }
                    .thenBy { it.id },
            )
        val forcedStageStampIds = mutableSetOf<String>()
        // Forced stage discs claim space before anything but reserved rects, so only the viewport
        // inset and reserved areas can hide them.
        visibleStages.filter { it.isFilterForced }.forEach { stage ->
            val stamp = centeredRect(stage.screenPoint, stage.discDiameterDp)
            if (!stamp.isInsideViewport(viewport) || stamp.intersectsAny(reservedObstacles)) return@forEach
            placed.add(stamp.expand(OBSTACLE_MARGIN_DP))
            forcedStageStampIds.add(stage.id)
        }
        // Forced POI stamps reserve their space first and block the labels placed below.
        val visiblePois = pois
            .filter { !it.isSelected && it.visibility > 0.02 }
            .filter { poi -> cullBounds.contains(poi.screenPoint) }
            .sortedWith(
                compareByDescending<PoiInput> { it.isFilterForced }
                    .thenByDescending { it.visibility }
                    .thenBy { it.id },
            )
        val placedPois = ArrayList<MapRect>()
        val forcedPoiStampIds = mutableSetOf<String>()
        // These stamps go into placedPois, not placed, so they block pills (as extraBlockers) but
        // not stage discs.
        visiblePois.asSequence()
            .takeWhile { it.isFilterForced }
            .forEach { poi ->
                val stamp = centeredRect(poi.screenPoint, poi.discDiameterDp)
                if (!stamp.isInsideViewport(viewport) || stamp.intersectsAny(reservedObstacles)) return@forEach
                placedPois.add(stamp.expand(OBSTACLE_MARGIN_DP))
                forcedPoiStampIds.add(poi.id)
            }
        // Marker discs that friend labels must keep clear of.
        val markerRects = ArrayList<MapRect>(stages.size + 1)
        // The selected stage skips the cull and zoom checks. Its pill tries the previous offset,
        // then the candidates, and falls back to the right-side candidate even when it is blocked.
        val selectedStage = stages.firstOrNull { it.isSelected }
        if (selectedStage != null) {
            val stamp = centeredRect(
                selectedStage.screenPoint,
                selectedStage.discDiameterDp,
            )
            val candidates = stagePillCandidates(selectedStage, viewport)
            val pill = previousRect(
                    selectedStage.screenPoint,
                    selectedStage.pillSizeDp,
                    previous.stages[selectedStage.id],
                )
                ?.let(::listOf)
                .orEmpty() + candidates
            val chosen = pill.firstOrNull { candidate ->
                candidate.isInsideViewport(viewport) &&
                    !candidate.intersectsAny(placed) &&
                    !candidate.intersectsAny(placedPois)
            } ?: candidates.first()
            placed.add(stamp.expand(OBSTACLE_MARGIN_DP))
            placed.add(chosen.expand(OBSTACLE_MARGIN_DP))
            markerRects.add(stamp)
            placedStages[selectedStage.id] = PlacedStage(selectedStage.id, chosen)
        }
        // The selected POI is stamped unconditionally.
        val selectedPoi = pois.firstOrNull { it.isSelected }
        if (selectedPoi != null) {
            val stamp = centeredRect(selectedPoi.screenPoint, selectedPoi.discDiameterDp)
            placed.add(stamp.expand(OBSTACLE_MARGIN_DP))
            markerRects.add(stamp)
            placedPoiIds.add(selectedPoi.id)
        }
        // Forced stages continue only if their stamp was reserved earlier. Others need a free,
        // in-viewport disc, and higher-ranked stages and pills already count as obstacles.
        for (stage in visibleStages) {
            val stamp = centeredRect(stage.screenPoint, stage.discDiameterDp)
            if (stage.isFilterForced) {
                if (stage.id !in forcedStageStampIds) continue
            } else {
                if (!stamp.isInsideViewport(viewport) || stamp.intersectsAny(placed)) continue
                placed.add(stamp.expand(OBSTACLE_MARGIN_DP))
            }
            markerRects.add(stamp)
            val pill = pickStagePillRect(
                stage = stage,
                viewport = viewport,
                placed = placed,
                extraBlockers = placedPois,
                previousOffset = previous.stages[stage.id],
            )
            if (pill != null) placed.add(pill.expand(OBSTACLE_MARGIN_DP))
            placedStages[stage.id] = PlacedStage(stage.id, pill)
        }
        val visibleFriends = friends.filter { cullBounds.contains(it.screenPoint) }
        val placedPills = mutableMapOf<String, MapRect>()
        val friendLeaderLines = mutableMapOf<String, MapLeaderLine>()
        // Beside pills are clamped into this inset area.
        val safeFriendPillBounds = MapRect(
            VIEWPORT_EDGE_DP,
            VIEWPORT_EDGE_DP,
            viewportSize.width - VIEWPORT_EDGE_DP * 2.0,
            viewportSize.height - VIEWPORT_EDGE_DP * 2.0,
        )
        val sortedFriends = visibleFriends.sortedWith(
            compareBy<FriendInput> { it.ageSeconds }
                .thenBy { it.id },
        )
        val friendAvatarRects = sortedFriends.map { input ->
            centeredRect(input.screenPoint, input.avatarDiameterDp)
        }
        sortedFriends.forEachIndexed { index, input ->
            if (reserved.any { it.contains(input.screenPoint) }) return@forEachIndexed
            if (input.pillSizeDp.width <= 0.0 || input.pillSizeDp.height <= 0.0) return@forEachIndexed
            val avatarRect = friendAvatarRects[index]
            // Markers overlapping the avatar are skipped so they cannot always count as nearer
            // than the avatar itself.
            val ownBlockers = ArrayList<MapRect>(markerRects.size + sortedFriends.size)
            markerRects.forEach { rect -> if (!rect.intersects(avatarRect)) ownBlockers.add(rect) }
            friendAvatarRects.forEachIndexed { slot, rect -> if (slot != index) ownBlockers.add(rect) }
            val spot = friendLabelSpot(
                avatarRect = avatarRect,
                labelSize = input.pillSizeDp,
                labelBounds = safeFriendPillBounds,
                viewport = viewport,
                placed = placed,
                extraBlockers = placedPois,
                rivals = ownBlockers,
                previous = previousRect(input.screenPoint, input.pillSizeDp, previous.friends[input.id]),
            ) ?: return@forEachIndexed
            placedPills[input.id] = spot.rect
            // Only pills placed away from the avatar get a leader line.
            if (!spot.isBeside) friendLeaderLines[input.id] = leaderLine(spot.rect, avatarRect)
            placed.add(spot.rect.expand(OBSTACLE_MARGIN_DP))
        }
        // POIs come last, so non-forced ones also avoid friend pills; forced ones show only if
        // stamped earlier.
        for (poi in visiblePois) {
            val stamp = centeredRect(poi.screenPoint, poi.discDiameterDp)
            val stampVisible = if (poi.isFilterForced) {
                poi.id in forcedPoiStampIds
            } else {
                stamp.isInsideViewport(viewport) && !stamp.intersectsAny(placed)
            }
            if (stampVisible) {
                placed.add(stamp.expand(OBSTACLE_MARGIN_DP))
                placedPoiIds.add(poi.id)
            }
        }
        return PlacementResult(
            placedPills.keys,
            placedPills,
            placedStages,
            placedPoiIds,
            friendLeaderLines,
        )
    }

    private data class FriendSpot(
        val rect: MapRect,
        val isBeside: Boolean,
    )

    /**
     * Centres the label on the marker's axis and clamps it into bounds, pinning it to minX/minY
     * when it is larger than the bounds. Below and above are offered only if the clamped x still
     * overlaps the marker horizontally, and right and left only if y overlaps vertically, in the
     * order below (larger y), above, right, left.
     */
    private fun besideLabelRects(
        markerRect: MapRect,
        labelSize: MapSize,
        gap: Double,
        bounds: MapRect,
    ): List<MapRect> {
        val width = labelSize.width
        val height = labelSize.height
        val x = (markerRect.midX - width * 0.5)
            .coerceAtLeast(bounds.minX)
            .coerceAtMost((bounds.maxX - width).coerceAtLeast(bounds.minX))
        val y = (markerRect.midY - height * 0.5)
            .coerceAtLeast(bounds.minY)
            .coerceAtMost((bounds.maxY - height).coerceAtLeast(bounds.minY))
        val alignsHorizontally = x <= markerRect.maxX && x + width >= markerRect.minX
        val alignsVertically = y <= markerRect.maxY && y + height >= markerRect.minY
        return buildList(4) {
            if (alignsHorizontally) {
                add(MapRect(x, markerRect.maxY + gap, width, height))
                add(MapRect(x, markerRect.minY - gap - height, width, height))
            }
            if (alignsVertically) {
                add(MapRect(markerRect.maxX + gap, y, width, height))
                add(MapRect(markerRect.minX - gap - width, y, width, height))
            }
        }
    }

    // Walks outward in rings around the marker, trying each direction, until visit accepts a rect.
    private fun visitFartherLabelRects(
        markerRect: MapRect,
        labelSize: MapSize,
        visit: (MapRect) -> Boolean,
    ) {
        val cx = markerRect.midX
        val cy = markerRect.midY
        // The first ring starts 5 dp past the marker's radius, grows by 6 dp per ring and stops
        // once it exceeds radius plus FARTHEST_NAME_GAP_DP.
        val base = markerRect.width * 0.5
        var distance = 5.0 + base
        while (distance - base <= FARTHEST_NAME_GAP_DP) {
            for (direction in fartherLabelDirections) {
                val ux = direction.x
                val uy = direction.y
                // Pushes the centre out by the label's half-extent along the direction. Example:
                // direction (1, 0), label width 80 and distance 21 give centre 61 and a near edge
                // 21 dp from the marker centre.
                val clearance = abs(ux) * labelSize.width * 0.5 + abs(uy) * labelSize.height * 0.5
                val center = distance + clearance
                val rect = MapRect(
                    cx + ux * center - labelSize.width * 0.5,
                    cy + uy * center - labelSize.height * 0.5,
                    labelSize.width,
                    labelSize.height,
                )
                if (rect.intersects(markerRect)) continue
                // Diagonal spots can exceed the allowed gap even on inner rings.
                if (gap(rect, markerRect) > FARTHEST_NAME_GAP_DP) continue
                if (visit(rect)) return
            }
            distance += 6.0
        }
    }

    private fun friendLabelSpot(
        avatarRect: MapRect,
        labelSize: MapSize,
        labelBounds: MapRect,
        viewport: MapRect,
        placed: List<MapRect>,
        extraBlockers: List<MapRect>,
        rivals: List<MapRect>,
        previous: MapRect?,
    ): FriendSpot? {
        // First free spot that is at least as close to its own avatar as to any rival; else the first free one.
        var chosen: FriendSpot? = null
        // Returns true only for a preferred spot. Otherwise it records the first free fallback
        // whose leader line (if it needs one) clears all rivals, and returns false so the search
        // continues. Candidates are tried as previous rect, then beside rects, then farther rings.
        fun takes(candidate: MapRect, isBeside: Boolean): Boolean {
            if (!candidate.isInsideViewport(viewport)) return false
            if (candidate.intersectsAny(placed) || candidate.intersectsAny(extraBlockers)) return false
            var nearestRival = Double.POSITIVE_INFINITY
            for (rival in rivals) nearestRival = min(nearestRival, gap(candidate, rival))
            if (nearestRival >= gap(candidate, avatarRect)) return true
            if (chosen != null) return false
            if (!isBeside && lineCrossesAny(leaderLine(candidate, avatarRect), rivals)) return false
            chosen = FriendSpot(candidate, isBeside)
            return false
        }
        // The previous rect's beside status is recomputed from geometry rather than stored.
        previous?.let { rect -> if (takes(rect, isBeside(rect, avatarRect, FRIEND_PILL_GAP_DP))) return FriendSpot(rect, isBeside(rect, avatarRect, FRIEND_PILL_GAP_DP)) }
        for (rect in besideLabelRects(avatarRect, labelSize, FRIEND_PILL_GAP_DP, labelBounds)) {
            if (takes(rect, isBeside = true)) return FriendSpot(rect, isBeside = true)
        }
        var remote: MapRect? = null
        visitFartherLabelRects(avatarRect, labelSize) { rect ->
            if (takes(rect, isBeside = false)) {
                remote = rect
                return@visitFartherLabelRects true
            }
            return@visitFartherLabelRects false
        }
        remote?.let { return FriendSpot(it, isBeside = false) }
        // With no preferred spot this returns the recorded fallback, or null.
        return chosen
    }

    /**
     * The extra 0.5 dp lets beside rects that sit exactly FRIEND_PILL_GAP_DP away still count.
     */
    private fun isBeside(rect: MapRect, owner: MapRect, gap: Double): Boolean =
        rect.intersects(owner.expand(gap + 0.5))

    /**
     * Treats each rect as a circle of half its width and projects the circle centre onto the
     * segment with t clamped to the ends. A crossing needs a distance under radius minus 0.5, so
     * grazing doesn't count, and zero-length lines never cross.
     */
    private fun lineCrossesAny(line: MapLeaderLine, circles: List<MapRect>): Boolean {
        val vx = line.end.x - line.start.x
        val vy = line.end.y - line.start.y
        val lengthSquared = vx * vx + vy * vy
        if (lengthSquared <= 1e-9) return false
        return circles.any { circle ->
            val cx = circle.midX
            val cy = circle.midY
            val t = (((cx - line.start.x) * vx + (cy - line.start.y) * vy) / lengthSquared)
                .coerceIn(0.0, 1.0)
            hypot(line.start.x + t * vx - cx, line.start.y + t * vy - cy) <
                circle.width * 0.5 - 0.5
        }
    }

    /**
     * Distance from the pill's nearest point to the circle centre, minus the radius and floored at
     * 0. Example: centre x 0, radius 16 and pill minX 30 give 14.
     */
    internal fun gap(pill: MapRect, circle: MapRect): Double {
        val cx = circle.midX
        val cy = circle.midY
        return maxOf(
            0.0,
            hypot(
                cx.coerceIn(pill.minX, pill.maxX) - cx,
                cy.coerceIn(pill.minY, pill.maxY) - cy,
            ) - circle.width * 0.5,
        )
    }

    /**
     * If the owner's centre lies inside the pill, the line collapses to run from that point to the
     * centre.
     */
    internal fun leaderLine(pill: MapRect, owner: MapRect): MapLeaderLine {
        val cx = owner.midX
        val cy = owner.midY
        val px = cx.coerceIn(pill.minX, pill.maxX)
        val py = cy.coerceIn(pill.minY, pill.maxY)
        val dx = px - cx
        val dy = py - cy
        val distance = hypot(dx, dy)
        val ownerRadius = owner.width * 0.5
        if (distance <= 1e-9) {
            return MapLeaderLine(
                start = MapPoint(px, py),
                end = MapPoint(cx, cy),
            )
        }
        return MapLeaderLine(
            start = MapPoint(px, py),
            end = MapPoint(cx + dx / distance * ownerRadius, cy + dy / distance * ownerRadius),
        )
    }

    /**
     * Strict comparisons, so rects that only share an edge do not intersect.
     */
    private fun MapRect.intersects(other: MapRect): Boolean =
        minX < other.maxX &&
            maxX > other.minX &&
            minY < other.maxY &&
            maxY > other.minY

    /**
     * Tries the previous offset, then the four fixed candidates, and returns null when every one
     * is blocked or outside the inset viewport.
     */
    private fun pickStagePillRect(
        stage: StageInput,
        viewport: MapRect,
        placed: List<MapRect>,
        extraBlockers: List<MapRect>,
        previousOffset: MapPoint?,
    ): MapRect? {
        val previous = previousRect(stage.screenPoint, stage.pillSizeDp, previousOffset)
        val candidates = listOfNotNull(previous) + stagePillCandidates(stage, viewport)
        return candidates.firstOrNull { candidate ->
            candidate.isInsideViewport(viewport) &&
                !candidate.intersectsAny(placed) &&
                !candidate.intersectsAny(extraBlockers)
        }
    }

    private fun previousRect(anchor: MapPoint, size: MapSize, offset: MapPoint?): MapRect? {
        if (offset == null) return null
        return MapRect(
            anchor.x + offset.x,
            anchor.y + offset.y,
            size.width,
            size.height,
        )
    }

    /**
     * Offers right, left (5 dp gap), above and below (6 dp gap); only above and below are clamped
     * horizontally into the edge inset. Example: disc 40 at (200, 300) with pill 80x20 puts the
     * right candidate at (225, 290).
     */
    private fun stagePillCandidates(
        stage: StageInput,
        viewport: MapRect,
    ): List<MapRect> {
        val center = stage.screenPoint
        val radius = stage.discDiameterDp * 0.5
        val width = stage.pillSizeDp.width
        val height = stage.pillSizeDp.height
        val gap = 5.0
        val minimumX = VIEWPORT_EDGE_DP
        val maximumX = (viewport.width - VIEWPORT_EDGE_DP - width).coerceAtLeast(minimumX)
        val centeredX = (center.x - width * 0.5).coerceIn(minimumX, maximumX)
        val centeredY = center.y - height * 0.5
        return listOf(
            MapRect(center.x + radius + gap, centeredY, width, height),
            MapRect(center.x - radius - gap - width, centeredY, width, height),
            MapRect(centeredX, center.y - radius - 6.0 - height, width, height),
            MapRect(centeredX, center.y + radius + 6.0, width, height),
        )
    }

    /**
     * Assumes the viewport starts at the origin, as place() builds it.
     */
    private fun MapRect.isInsideViewport(viewport: MapRect): Boolean =
        minX >= VIEWPORT_EDGE_DP &&
            maxX <= viewport.width - VIEWPORT_EDGE_DP &&
            minY >= VIEWPORT_EDGE_DP &&
            maxY <= viewport.height - VIEWPORT_EDGE_DP

    private fun centeredRect(center: MapPoint, diameter: Double): MapRect {
        val half = diameter * 0.5
        return MapRect(center.x - half, center.y - half, diameter, diameter)
    }

    private fun MapRect.expand(margin: Double): MapRect =
        MapRect(x - margin, y - margin, width + margin * 2.0, height + margin * 2.0)

    /**
     * Same strict overlap test as intersects.
     */
    private fun MapRect.intersectsAny(obstacles: List<MapRect>): Boolean =
        obstacles.any { obstacle ->
            minX < obstacle.maxX &&
                maxX > obstacle.minX &&
                minY < obstacle.maxY &&
                maxY > obstacle.minY
        }
}
