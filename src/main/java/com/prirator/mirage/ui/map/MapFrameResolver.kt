package com.prirator.mirage.ui.map

import com.prirator.mirage.core.Geometry
import com.prirator.mirage.core.model.Coordinate
import com.prirator.mirage.core.model.Pack
import androidx.compose.runtime.State
import com.prirator.mirage.core.model.Group
import com.prirator.mirage.core.model.Zone
import kotlin.math.hypot
import kotlin.math.max

/**
 * The user dot's map point at [coordinate]. Off-grounds, or without a coordinate, there is no dot.
 */
fun userDotPoint(coordinate: Coordinate?, isUserOnGrounds: Boolean, projection: MapProjection): MapPoint? =
    if (!isUserOnGrounds || coordinate == null) null else projection.point(coordinate)

/**
 * The user dot's point when [coordinate] lies inside the pack's boundary; null otherwise.
 */
fun centrePoint(
    coordinate: Coordinate?,
    isUserOnGrounds: Boolean,
    pack: Pack,
    projection: MapProjection
): MapPoint? =
    if (coordinate != null && Geometry.contains(pack.boundary, coordinate)) userDotPoint(coordinate, isUserOnGrounds, projection) else null

/*
 * Turns a pack's zones, groups, friends and places, plus a live camera, into one screen-space map
 * layout per call. The constructor projects everything that doesn't depend on the camera into map
 * coordinates once. resolve() reads the camera, user coordinate and chrome rects, then runs a
 * fixed order of steps: fan out zone-only friends, lay out exact friends and piles around those
 * seats, build a spanning-tree figure per group, collect stage, point-of-interest and friend label
 * inputs, and run MapLabelPlacer. The last* snapshot fields and cachedFrame hold state between
 * calls, as does MapFrameHistory, which carries label offsets and their rotation into the next
 * resolve and keeps the frame passed to markDrawn.
 */
/**
 * Resolves a [MapFrameLayout] for the current camera state.
 *
 * Camera-independent work (zone geometry, projected friend and place points,
 * legend items) is done once at construction; `staticPlaces` and
 * `staticFriends` store pre-projected map coordinates so a frame only has to
 * apply the camera transform.
 *
 * A per-frame cache (`cachedFrame`) returns the previous layout when the
 * camera state, user coordinate and chrome rects haven't changed.
 */
class MapFrameResolver(
    private val pack: Pack,
    private val projection: MapProjection,
    private val groups: List<Group>,
    private val friends: List<MapFriendItem>,
    hasDirectFriends: Boolean,
    allPlaces: List<MapPlace>,
    stageTiers: Map<String, MapLabelPlacer.StageTier>,
    private val stagePillSizes: Map<String, MapSize>,
    private val friendPillSizes: Map<String, MapSize>,
    private val measurePilePill: (stageName: String?, count: Int, freshestAge: Double) -> MapSize,
    private val isUserOnGrounds: Boolean,
    private val selectedPlaceId: String?,
    private val hiddenCategories: Set<String>,
    private val activeFilters: Set<MapFilterChip>,
    private val camera: MapCamera,
    /** Read at resolve time. */
    private val userCoordinateState: State<Coordinate?>,
    private val chromeBounds: MapChromeBounds,
    private val history: MapFrameHistory = MapFrameHistory(),
) {
    /**
     * Both ids share key spaces with real data: DIRECT_LEGEND_ID is checked against
     * hiddenCategories, and USER_NODE_ID is used as a node id beside friend and pile ids in the
     * figure graphs and user edges.
     */
    companion object {
        /** Legend id of the virtual "Friends" entry for direct friends. */
        const val DIRECT_LEGEND_ID: String = "__direct__"

        /**
         * Node id for the user position inside a constellation's MST. A
         * sentinel that cannot collide with a real group id.
         */
        private const val USER_NODE_ID: String = "__user__"
    }

    // MARK: - Derived once per pack
    private val zoneById: Map<String, Zone> = pack.zones.associateBy { it.id }
    /**
     * For each zone this stores its projected center and the largest projected distance from that
     * center to any polygon vertex; resolve multiplies that distance by scale to size the ring. A
     * zone with an empty polygon gets 0.0, which the ring code later raises to its 36-point floor.
     * Zones sharing an id overwrite earlier entries, as zoneById does.
     */
    private val zoneGeometryById: Map<String, ZoneMapGeometry> = run {
        val byId = mutableMapOf<String, ZoneMapGeometry>()
        for (zone in pack.zones) {
            val center = projection.point(zone.center)
            var maxD = 0.0
            for (vertex in zone.polygon) {
                val p = projection.point(vertex)
                val d = hypot(p.x - center.x, p.y - center.y)
                if (d > maxD) maxD = d
            }
            byId[zone.id] = ZoneMapGeometry(center, maxD)
        }
        byId
    }

    /**
     * All snapshot fields start at NaN or empty. The cache check also needs cachedFrame to be
     * non-null, so the first resolve always runs the full pipeline whatever the start values are.
     */
    private var lastScale = Double.NaN
    private var lastOffsetX = Double.NaN
    private var lastOffsetY = Double.NaN
    private var lastRotation = Double.NaN
    private var lastViewportW = Double.NaN
    private var lastViewportH = Double.NaN
    private var lastDefaultFitScale = Double.NaN
    private var lastUserCoord: Coordinate? = null
    private var lastReserved: List<MapRect> = emptyList()

    /** Cache of the previous resolved frame; return directly on cache hit. */
    private var cachedFrame: MapFrameLayout? = null

    // MARK: - Static, camera-independent work (computed once per pack.)
    //
    // Stored in map coordinates so the per-frame projection loop only has
    // to apply the new transform.
    private val staticFriends: List<StaticFriend>
    /** Drawn friends keyed by friend id. */
    private val staticFriendById: Map<String, StaticFriend>

    /** Legend entries in group order plus the "Friends" virtual entry. */
    var legendItems: List<ConstellationLegendItem>
        private set

    private val staticPlaces: List<StaticPlace>

    /**
     * staticFriends, staticFriendById, legendItems and staticPlaces are all built here from the
     * constructor arguments, so a change to friends, filters, hidden categories or places needs a
     * new resolver; resolve() only reads them.
     */
    init {
        // putIfAbsent keeps the first index when two groups share an id, so tint indices and
        // legend color indices both follow the order of the groups list.
        val groupIndexById = HashMap<String, Int>(groups.size)
        groups.forEachIndexed { index, group -> groupIndexById.putIfAbsent(group.id, index) }

        // Only people that isPersonDrawn accepts become StaticFriends. Each keeps the sorted
        // indices of its non-hidden groups; for example, groups [b, a] with indices 3 and 1 and
        // nothing hidden give [1, 3].
        staticFriends = friends
            .filter { isPersonDrawn(it.isDirect, it.groupIds, hiddenCategories) }
            .map { friend ->
                val indices = friend.groupIds
                    .filter { it !in hiddenCategories }
                    .mapNotNull { groupIndexById[it] }
                    .sorted()
                // A friend with no visible known group falls back to index 0, so its primary tint
                // matches the first group's color.
                val primary = indices.firstOrNull() ?: 0
                StaticFriend(
                    item = friend,
                    mapPoint = projection.point(friend.coordinate),
                    primaryTint = ConstellationColors.tint(primary, pack.theme),
                    groupTintIndices = indices,
                )
            }
        // Pile building resolves member ids through this map with getValue, which throws for an id
        // missing from it; every id that layoutExactFriends puts in a pile must therefore come
        // from staticFriends.
        staticFriendById = staticFriends.associateBy { it.item.id }

        // Legend items are camera-independent; build once.
        val legend = buildList {
            // Legend counts go over the full friends list, not staticFriends, so friends left
            // undrawn by isPersonDrawn still count toward their group's entry. Groups with a zero
            // count get no entry, and colorIndex stays the group's position in the list.
            groups.forEachIndexed { idx, group ->
                val count = friends.count { it.groupIds.contains(group.id) }
                if (count > 0) add(
                    ConstellationLegendItem(id = group.id, name = group.name, tintIndex = idx, presentFriendCount = count),
                )
            }
        }
        legendItems = legend
        // The Friends entry is always appended last, with colorIndex -1 and the sentinel flag, so
        // readers can tell it apart from the real group entries.
        if (hasDirectFriends) {
            legendItems = legendItems + ConstellationLegendItem(
                id = DIRECT_LEGEND_ID,
                name = "Friends",
                tintIndex = -1,
                presentFriendCount = friends.count { it.isDirect },
                isDirect = true,
            )
        }

        // A place is filter-forced when any active filter chip matches it.
        staticPlaces = allPlaces.map { place ->
            StaticPlace(
                place = place,
                mapPoint = projection.point(place.coordinate),
                stageTier = (place as? MapPlace.StagePlace)?.let { stageTiers[it.stage.id] },
                isFilterForced = activeFilters.any { chip -> chip.matches(place) },
            )
        }
    }

    /** Return the frame recorded by the last [markDrawn] call. */
    val drawnFrame: MapFrameLayout? get() = history.drawnFrame

    /** Record [frame] as the layout actually painted this pass. */
    fun markDrawn(frame: MapFrameLayout) {
        // drawnFrame reads from history, so a resolver built with the same MapFrameHistory object
        // sees the frame marked here.
        history.drawnFrame = frame
    }

    /**
     * Resolve a complete layout for the CURRENT camera state. Reads [camera],
     * [userCoordinateState], and [chromeBounds] at call time.
     */
    fun resolve(): MapFrameLayout {
        // Every camera value is read exactly once into a local. All later steps and the cache
        // snapshot then use the same values, even if the camera changes during the call.
        val scale = camera.scale
        val offset = MapPoint(camera.offsetX, camera.offsetY)
        val rotation = camera.rotation
        val viewport = MapSize(camera.viewportWidth, camera.viewportHeight)
        val defaultFit = camera.defaultFitScale
        // zoomRatio is 1.0 when there is no usable fit scale. For example, scale 3.0 with
        // defaultFitScale 2.0 gives 1.5.
        val zoomRatio = if (defaultFit > 0) scale / defaultFit else 1.0
        // Reading the State value here, inside resolve, is what lets the user's position refresh
        // on each frame without rebuilding the resolver.
        val userCoord = userCoordinateState.value
        val reserved = chromeBounds.rects

        // Short-circuit: if the camera snapshot hasn't moved AND the underlying user
        // coordinate + chrome rects are identical, return the cached frame directly.
        val cached = cachedFrame
        // Camera values use plain ==, the user coordinate uses equals, and the reserved rects use
        // List equality, so an equal but newly allocated rect list still hits the cache. On a hit,
        // history's label offsets and rotation are left unchanged.
        if (cached != null &&
            scale == lastScale && offset.x == lastOffsetX && offset.y == lastOffsetY &&
            rotation == lastRotation && viewport.width == lastViewportW && viewport.height == lastViewportH &&
            defaultFit == lastDefaultFitScale && userCoord == lastUserCoord && reserved == lastReserved
        ) {
            return cached
        }

        // MARK: camera-derived state (rotation/zoom/offset all bake in)
        val visibleMapRect = camera.visibleMapRect()
        val visibleMapQuad = camera.visibleMapQuad()

        // MARK: user position.
        val userPoint = userDotPoint(userCoord, isUserOnGrounds, projection)
        val userScreen: MapPoint? = userPoint?.resolveScreen(scale, offset, rotation, viewport)

        // MARK: stable friend id → screen point map (used by piles + MST).
        val friendPoints = HashMap<String, MapPoint>(staticFriends.size)

        // MARK: zone-only seat and marker fan-out. Zone-coarse friends
        // keep a separate ambiguity ring, but their marker is fanned around
        // the zone center.
        val zoneOnly = staticFriends.filter { it.item.isZoneOnly }
        val exactNonZoneOnly = staticFriends.filterNot { it.item.isZoneOnly }

        val zoneSeatPoints = ArrayList<MapPoint>(zoneOnly.size)
        val out = ArrayList<PositionedFriend>(staticFriends.size)
        val zoneOnlyRings = ArrayList<ZoneOnlyRing>(zoneOnly.size)

        // Each zone-only friend is seated at its zone's projected center, or at its own projected
        // point when it has no zone or the zone is unknown. The input pairs are keyed by friend id
        // for fanOutPositions.
        val zoneFanOutInputs = zoneOnly.map { above ->
            val stageMap = above.item.zoneId?.let { zoneGeometryById[it]?.centerMap } ?: above.mapPoint
            above.item.id to stageMap.resolveScreen(scale, offset, rotation, viewport)
        }
        // This step runs before the exact-friend layout because the seats it returns are passed to
        // layoutExactFriends as zoneSeatPoints.
        val zoneFanned = ConstellationGraph.fanOutPositions(
            rawPositions = zoneFanOutInputs,
            userPoint = userScreen,
            clusterDistance = 48.0,
            avatarDiameter = 40.0,
        )

        // This loop fills friendPoints, zoneSeatPoints and out for zone-only friends first, so
        // those friends appear ahead of exact friends in out and in the friend label inputs.
        for (above in zoneOnly) {
            val zone = above.item.zoneId?.let { zoneById[it] }
            val zoneGeo = above.item.zoneId?.let { zoneGeometryById[it] }
            val zoneCenterMap = zoneGeo?.centerMap ?: above.mapPoint
            val zoneCenterScreen = zoneCenterMap.resolveScreen(scale, offset, rotation, viewport)
            // A friend missing from the fan-out result sits on the zone center itself.
            val pt = zoneFanned[above.item.id] ?: zoneCenterScreen
            friendPoints[above.item.id] = pt
            zoneSeatPoints.add(pt)
            out.add(PositionedFriend(above.item, pt, above.groupTintIndices))
            if (zone != null && zoneGeo != null) {
                // The zone's map-space radius becomes screen points by multiplying by scale, then
                // is floored at 36. For example, 20 map units at scale 1.5 give 30, which is
                // raised to 36.
                val zoneRadiusPointsRaw = zoneGeo.maxCornerDistMap * scale
                val zoneRadiusPoints = max(36.0, zoneRadiusPointsRaw)
                // Grow the ring so the fanned marker stays inside it.
                val dx = pt.x - zoneCenterScreen.x
                val dy = pt.y - zoneCenterScreen.y
                val fanOffset = hypot(dx, dy)
                // The ring covers the fan offset plus a 28-point margin. Continuing the example, a
                // marker fanned 48 points from the center gives max(36, 76) = 76.
                val ringRadius = max(zoneRadiusPoints, fanOffset + 28.0)
                zoneOnlyRings.add(
                    ZoneOnlyRing(above.item.id, zone, above.primaryTint, above.item.isStale, zoneCenterScreen, ringRadius),
                )
            }
        }

        // MARK: exact friends are laid out around the user and the zone
        // seats; co-located ones come back as piles.
        val exactStarPoints = exactNonZoneOnly.map { above ->
            ExactFriendPoint(
                above.item.id,
                above.mapPoint.resolveScreen(scale, offset, rotation, viewport),
                above.item.isStale,
            )
        }
        // Exact friends that end up in a pile get no entry in singlePoints. The loop below skips
        // them, so they are missing from out and friendPoints and show up only through
        // starLayout.piles.
        val starLayout = ConstellationGraph.layoutExactFriends(
            friends = exactStarPoints,
            userPoint = userScreen,
            fixedPoints = zoneSeatPoints,
            clusterDistance = 48.0,
            avatarDiameter = 40.0,
            pileDiameter = 48.0,
        )
        for (above in exactNonZoneOnly) {
            // Skipping here keeps piled friends out of the single-friend lists; they reach the
            // figures through pileIdByMemberId instead.
            val pt = starLayout.singlePoints[above.item.id] ?: continue
            friendPoints[above.item.id] = pt
            out.add(PositionedFriend(above.item, pt, above.groupTintIndices))
        }

        // MARK: piles. `pile.members[0]` is ALWAYS the freshest member:
        // members are sorted by age, then id, so every downstream reader
        // (stageName, freshestAgeSeconds) sees a freshest-first ordering.
        val directHidden = DIRECT_LEGEND_ID in hiddenCategories
        // Every member id goes through staticFriendById.getValue, and members.first() is read
        // below; a placement with no members would throw there.
        val piles = starLayout.piles.map { placement ->
            val memberFriends = placement.memberIds.map { staticFriendById.getValue(it) }
            val members = memberFriends
                .map { it.item }
                .sortedWith(compareBy<MapFriendItem> { it.ageSeconds }.thenBy { it.id })
            // The pile's tints are the union of its members' group tint indices, without
            // duplicates and in ascending order.
            val memberTints = memberFriends
                .flatMap { it.groupTintIndices }
                .distinct()
                .sorted()
            // A member breaks uniformity when it is direct while the Friends tag is visible, or
            // when it has no visible group tints. hasMixedVisibility is true if any member does
            // so; it is false only when every member is shown purely through visible groups.
            val mixed = memberFriends
                .any { person -> !((!person.item.isDirect || directHidden) && person.groupTintIndices.isNotEmpty()) }
            PositionedPile(
                id = placement.id,
                members = members,
                screenPoint = placement.point,
                groupTintIndices = memberTints,
                hasPearlRing = mixed,
                stageName = pileStageName(members, pack.zones),
                allStale = members.all { it.isStale },
                freshestAgeSeconds = members.first().ageSeconds,
            )
        }
        // When a friend belongs to two piles, toMap keeps the later pile for that member id.
        val pileScreenById = piles.associate { it.id to it.screenPoint }
        val pileIdByMemberId = piles.asSequence()
            .flatMap { pile -> pile.members.asSequence().map { it.id to pile } }
            .toMap()

        // MARK: constellation figures, one per visible group with drawn
        // members; the MST spans the group's exact friends and piles.
        val figures = buildList {
            // Figures keep the group's list index, so their colors line up with tints and legend
            // entries. Hidden groups and groups with no drawn members get no figure at all.
            groups.forEachIndexed { index, group ->
                if (group.id in hiddenCategories) return@forEachIndexed
                // members counts zone-only friends too, so a figure's size includes them, but only
                // exact members can become graph nodes.
                val members = staticFriends.filter { it.item.groupIds.contains(group.id) }
                if (members.isEmpty()) return@forEachIndexed
                val exactMembers = members.filterNot { it.item.isZoneOnly }
                // A group with fewer than two exact members gets a figure with no edges, even when
                // the user's point is available.
                val groupEdges: List<ConstellationEdge> = if (exactMembers.size >= 2) {
                    // Friend ids, pile ids and USER_NODE_ID share one map, so a pile that holds
                    // several members of this group becomes a single node. Insertion order sets
                    // the order of nodes passed to minimumSpanningTree.
                    val pts = LinkedHashMap<String, ConstellationNode>(exactMembers.size + 1)
                    // Exact members inside a pile collapse into one node per
                    // pile; the others become nodes of their own.
                    val sharedMembersByPile = HashMap<String, MutableList<MapFriendItem>>()
                    for (member in exactMembers) {
                        val pile = pileIdByMemberId[member.item.id]
                        if (pile != null) {
                            sharedMembersByPile.getOrPut(pile.id) { mutableListOf() }.add(member.item)
                        } else {
                            // An exact member missing from friendPoints and from every pile is
                            // left out of the graph.
                            val pt = friendPoints[member.item.id] ?: continue
                            pts[member.item.id] = ConstellationNode(member.item.id, pt, isUser = false, isStale = member.item.isStale)
                        }
                    }
                    // Any shared pile in this group appears as ONE graph node
                    // even if several group members live inside it.
                    for ((pileId, memberItems) in sharedMembersByPile) {
                        // A pile node counts as unused only when all of this group's members
                        // inside it are stale, not all of the pile's members.
                        val point = pileScreenById[pileId] ?: continue
                        pts[pileId] = ConstellationNode(pileId, point, isUser = false, isStale = memberItems.all { it.isStale })
                    }
                    // The user joins each group's tree as one more node, so the tree can link the
                    // user to the nearest member.
                    if (userScreen != null) {
                        pts[USER_NODE_ID] = ConstellationNode(USER_NODE_ID, userScreen, isUser = true, isStale = false)
                    }
                    ConstellationGraph.minimumSpanningTree(pts.values.toList())
                } else {
                    emptyList()
                }
                add(ConstellationFigure(group.id, group.name, index, members.size, groupEdges))
            }
        }

        // MARK: places. The resolver is the sole authority for per-place
        // opacity; stage and POI inputs for the label placer are built here.
        val placed = ArrayList<PositionedPlace>(staticPlaces.size)
        val placedById = HashMap<String, PositionedPlace>(staticPlaces.size)
        val stageItems = mutableListOf<MapLabelPlacer.StageInput>()
        val poiItems = mutableListOf<MapLabelPlacer.PoiInput>()
        // Stage dots grow with zoom: 0 at zoomRatio 1.1 or below, 1 at 1.9 or above, linear in
        // between. For example, zoomRatio 1.5 gives (0.4 / 0.8) = 0.5.
        val normalStageDotScale = ((zoomRatio - 1.1) / 0.8).coerceIn(0.0, 1.0)
        for (sp in staticPlaces) {
            val screen = sp.mapPoint.resolveScreen(scale, offset, rotation, viewport)
            // The computed opacity goes into both the positioned place and the point-of-interest
            // label input, so the drawn place and its label collision input share one value.
            val opacity = sp.place.visibility(zoomRatio, activeFilters)
            val pp = PositionedPlace(sp.place, screen, opacity)
            placed.add(pp)
            placedById[sp.place.id] = pp
            val isSelected = sp.place.id == selectedPlaceId
            when (sp.place) {
                is MapPlace.StagePlace -> {
                    // With the 0.5 factor above, an unselected stage dot has radius 10 × 0.5 + 24
                    // = 29, so it ranges from 24 to 34 points. A selected stage always uses 40.
                    val dotRadius = if (isSelected) 40.0 else 10.0 * normalStageDotScale + 24.0
                    // A stage with no measured pill uses a 90 × 24 fallback, so label placement
                    // still reserves space for it.
                    val pill = stagePillSizes[sp.place.stage.id] ?: MapSize(90.0, 24.0)
                    // Every stage place needs an entry for its stage id in stageTiers; a missing
                    // one throws IllegalStateException and stops the whole resolve.
                    val tier = checkNotNull(sp.stageTier) { "Stage ${sp.place.id} has no tier" }
                    stageItems.add(
                        MapLabelPlacer.StageInput(
                            id = sp.place.id,
                            screenPoint = screen,
                            discDiameterDp = dotRadius,
                            pillSizeDp = pill,
                            prominenceRank = tier.prominenceRank,
                            minFillMultiple = tier.minFillMultiple,
                            isSelected = isSelected,
                            isFilterForced = sp.isFilterForced,
                        ),
                    )
                }
                is MapPlace.PoiPlace -> {
                    // Label-collision radius: 34 when selected, 28 when
                    // filter-forced, 25 otherwise.
                    poiItems.add(
                        MapLabelPlacer.PoiInput(
                            id = sp.place.id,
                            screenPoint = screen,
                            discDiameterDp = when {
                                isSelected -> 34.0
                                sp.isFilterForced -> 28.0
                                else -> 25.0
                            },
                            visibility = opacity,
                            isSelected = isSelected,
                            isFilterForced = sp.isFilterForced,
                        ),
                    )
                }
            }
        }

        // Single friends come first, in the same order as out, followed by piles. Both use the
        // same FriendInput type, and a pile is marked by its pile id and a larger 48-point dot.
        val friendItems = ArrayList<MapLabelPlacer.FriendInput>(out.size + piles.size)
        for (pf in out) {
            // A friend with no measured pill uses a 96 × 22 fallback.
            val pill = friendPillSizes[pf.id] ?: MapSize(96.0, 22.0)
            friendItems.add(
                MapLabelPlacer.FriendInput(
                    id = pf.id,
                    screenPoint = pf.screenPoint,
                    avatarDiameterDp = 40.0,
                    pillSizeDp = pill,
                    ageSeconds = pf.item.ageSeconds,
                ),
            )
        }
        for (pl in piles) {
            // Pile pills are measured on every resolve, because their text depends on the stage
            // name, member count and freshest age of each pile.
            val pill = measurePilePill(pl.stageName, pl.members.size, pl.freshestAgeSeconds)
            friendItems.add(
                MapLabelPlacer.FriendInput(
                    id = pl.id,
                    screenPoint = pl.screenPoint,
                    avatarDiameterDp = 48.0,
                    pillSizeDp = pill,
                    ageSeconds = pl.freshestAgeSeconds,
                ),
            )
        }

        // MARK: label placement - the previous offsets are carried over only
        // when the rotation matches the one they were placed at.
        val effectiveHistorySlots =
            if (rotation == history.labelRotation) history.labelOffsets else MapLabelPlacer.LabelOffsets.NONE
        // MapLabelPlacer gets the chrome rects as reserved areas, so labels are kept off those
        // regions of the viewport.
        val labelResult = MapLabelPlacer.place(
            viewportSize = viewport,
            relativeZoom = zoomRatio,
            friends = friendItems,
            userScreenPoint = userScreen,
            stages = stageItems,
            pois = poiItems,
            reserved = reserved,
            previous = effectiveHistorySlots,
        )
        // Persist this frame's final slots for the next resolve.
        history.labelOffsets = MapLabelPlacer.offsetsOf(labelResult, friendItems, stageItems)
        // The rotation is saved together with the offsets. The next resolve compares its own
        // rotation with this value to decide whether the saved offsets are passed to the placer.
        history.labelRotation = rotation

        // MARK: user-to-direct-friend edges (only when the "Friends" tag is
        // visible). Each direct friend, and each pile with a direct member,
        // gets its own edge from the user.
        val userEdges: List<ConstellationEdge> = if (userScreen != null && !directHidden) {
            buildList {
                // A pile edge is stale only if all of its direct members are.
                for (p in out) {
                    // out holds both zone-only and exact single friends, so a direct zone-only
                    // friend also gets an edge from the user.
                    if (p.item.isDirect) {
                        add(ConstellationEdge(USER_NODE_ID, p.id, userScreen, p.screenPoint, shimmerPhase = 0.0, toIsStale = p.item.isStale))
                    }
                }
                for (pile in piles) {
                    // A pile gets at most one user edge, however many direct members it has.
                    val directMembers = pile.members.filter { it.isDirect }
                    if (directMembers.isNotEmpty()) {
                        val allStale = directMembers.all { it.isStale }
                        add(ConstellationEdge(USER_NODE_ID, pile.id, userScreen, pile.screenPoint, shimmerPhase = 0.0, toIsStale = allStale))
                    }
                }
            }
        } else {
            emptyList()
        }

        // friendScreenPoints holds zone-only and single exact friends only; friends inside a pile
        // are found through pileScreenPoints and the pile's members.
        val layout = MapFrameLayout(
            scale = scale,
            offset = offset,
            rotation = rotation,
            visibleMapRect = visibleMapRect,
            visibleMapQuad = visibleMapQuad,
            fitScale = defaultFit,
            relativeZoom = zoomRatio,
            viewportSize = viewport,
            userScreenPoint = userScreen,
            friends = out,
            friendPointById = friendPoints,
            piles = piles,
            pilePointById = pileScreenById,
            figures = figures,
            directEdges = userEdges,
            zoneOnlyRings = zoneOnlyRings,
            places = placed,
            placeById = placedById,
            placement = labelResult,
        )
        // Store the camera inputs that produced this frame so a later
        // resolve with the same camera and rects can skip the whole pipeline.
        lastScale = scale
        lastOffsetX = offset.x
        lastOffsetY = offset.y
        lastRotation = rotation
        lastViewportW = viewport.width
        lastViewportH = viewport.height
        lastDefaultFitScale = defaultFit
        lastUserCoord = userCoord
        lastReserved = reserved
        // cachedFrame is set only after the snapshot fields, once a full layout exists. An
        // exception earlier in resolve leaves the previous cache and snapshot in place.
        cachedFrame = layout
        return layout
    }

    /**
     * Project a map-space point to screen-space under the current camera,
     * reusing [MapCameraMath.screenPoint]'s rotation + scale + pan math.
     */
    private fun MapPoint.resolveScreen(scale: Double, offset: MapPoint, rotation: Double, viewport: MapSize): MapPoint =
        MapCameraMath.screenPoint(
            p = this,
            scale = scale,
            offset = offset,
            rotation = rotation,
            viewport = viewport,
        )
}
