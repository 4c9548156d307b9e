/*
 * Renders the festival map screen. It first derives the geometry that stays fixed while the data
 * is unchanged: the projection, the place list, the stage tiers and the label and pill sizes, all
 * in dp. It then builds a MapFrameResolver from all of these, and every drawn layer and tap test
 * reads the frame from it. Camera moves are requested by writing a MapCameraCommand into one state
 * slot, which MapGestureSurface consumes. The camera and chromeBounds objects are shared across
 * effects, layers and handlers. The effects keep the selected place framed, refit the camera when
 * the detail card moves, and feed the tile store with visible tiles.
 */
package com.prirator.mirage.ui.map

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.sp
import com.prirator.mirage.LocalAppServices
import com.prirator.mirage.core.logic.MapPlaceSet
import com.prirator.mirage.core.model.Coordinate
import com.prirator.mirage.core.model.FestivalSummary
import com.prirator.mirage.core.model.Group
import com.prirator.mirage.core.model.MapInfo
import com.prirator.mirage.core.model.Pack
import com.prirator.mirage.core.model.Schedule
import com.prirator.mirage.data.MapTileStore
import com.prirator.mirage.telemetry.Telemetry
import com.prirator.mirage.ui.components.AgeFormatting
import com.prirator.mirage.ui.components.LocalFestivalTimeZone
import com.prirator.mirage.ui.glass.DuskBackground
import com.prirator.mirage.ui.glass.glassBackdropSource
import com.prirator.mirage.ui.glass.rememberGlassBackdrop
import com.prirator.mirage.ui.theme.MirageType
import java.time.Instant
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

// The map screen: lays out the map, its overlays and its remembered state.
@Composable
fun MapScreen(
    pack: Pack,
    mapInfo: MapInfo?,
    mapImage: TiledMapImage?,
    schedule: Schedule?,
    groups: List<Group>,
    friends: List<MapFriendItem>,
    hasDirectFriends: Boolean,
    ownName: String,
    ownPhotoUrl: String?,
    userCoordinateState: State<Coordinate?>,
    headingState: State<HeadingReading?>,
    userZoneId: String?,
    isUserOnGrounds: Boolean,
    now: Instant = Instant.now(),
    initialZoom: Double? = null,
    initialFocusCoordinate: Coordinate? = null,
    initialSelectedPlace: MapPlace? = null,
    onSelectFriend: (String) -> Unit = {},
    onMapImageError: (MapImageDecodeException) -> Unit = {},
    onCardOpenChange: (Boolean) -> Unit = {},
    ended: Boolean = false,
    upcoming: Boolean = false,
    approximateLines: List<String> = emptyList(),
    badge: String? = null,
    onOpenFestivals: (() -> Unit)? = null,
    atElsewhere: FestivalSummary? = null,
    onShowElsewhere: ((String) -> Unit)? = null,
    ownPath: List<List<Coordinate>> = emptyList(),
    trace: Boolean? = null,
    onToggleTrace: () -> Unit = {},
    active: Boolean = true,
    initialRotation: Double = 0.0,
    initialMode: MapLocationMode = MapLocationMode.Free,
    initialOpenPileId: String? = null,
    tileStore: MapTileStore? = null,
    tileRevisionState: State<Int>? = null,
) {
    // The legend state and the hidden categories come from app-wide flows, so toggles made here
    // persist beyond this screen and any change recomposes it.
    val services = LocalAppServices.current
    val legendExpanded by services.mapLegendExpanded.collectAsState()
    val hiddenCategories by services.mapHiddenCategories.collectAsState()

    // --- Derived geometry. Recomputed only when the data changes. --------------------

    val shownFriends = remember(friends, hiddenCategories) {
        // A friend is drawn only if isPersonDrawn accepts its direct flag, its group ids and the
        // hidden set, and the list is rebuilt only when friends or hiddenCategories change.
        friends.filter { isPersonDrawn(it.isDirect, it.groupIds, hiddenCategories) }
    }
    // The raw density scale factor, used throughout to turn measured pixels into dp.
    val density = LocalDensity.current.density
    val hasMapImage = mapImage != null
    // The key is whether an image exists, not the image itself, so replacing one image with
    // another keeps the same projection.
    val projection = remember(pack, mapInfo, hasMapImage) {
        MapProjection(pack, mapInfo, hasMapImage)
    }

    val pileStages = remember(pack) {
        // Stage places come first in the list, followed by points of interest.
        MapPlaceSet.of(pack).let { set -> set.stages.map { MapPlace.StagePlace(it) } + set.pois.map { MapPlace.PoiPlace(it) } }
    }
    val stageTiers = remember(pack.stages, pack.zones, schedule) {
        MapLabelPlacer.computeStageTiers(pack.stages, pack.zones, schedule)
    }

    // Measure label sizes once per change. In dp, to match our viewport space.
    val textMeasurer = rememberTextMeasurer(cacheSize = max(16, pack.stages.size))
    val stageStyle = remember {
        TextStyle(
            color = Color.White,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = FontFamily.Serif,
        )
    }
    // Stage labels are measured in pixels, on one line, with an ellipsis past 148 dp. For example,
    // at density 2 the cap is 296 px.
    val stageLabelLayouts = remember(pack.stages, density) {
        val maxWidth = (148f * density).roundToInt()
        // associate keeps the last layout when two stages share an id.
        pack.stages.associate { stage ->
            val layout = textMeasurer.measure(
                text = stage.name,
                style = stageStyle,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                constraints = Constraints(maxWidth = maxWidth),
            )
            stage.id to layout
        }
    }
    val stageSizes = remember(stageLabelLayouts, density) {
        // Converts each layout to dp and adds 18 dp of horizontal and 8 dp of vertical padding. A
        // 100×30 px label at density 2 becomes 68×23 dp.
        stageLabelLayouts.mapValues { (_, layout) ->
            MapSize(
                width = layout.size.width / density.toDouble() + 18.0,
                height = layout.size.height / density.toDouble() + 8.0,
            )
        }
    }
    // The cache allows for up to three measurements per friend (name, age and zone), with a floor
    // of 16 entries.
    val friendMeasurer = rememberTextMeasurer(cacheSize = max(16, friends.size * 3))
    val nameStyle = remember {
        TextStyle(fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
    }
    // Tabular figures keep every digit the same width, so age text does not change size as its
    // digits change.
    val contactTimeStyle = remember { MirageType.detailMedium.copy(fontFeatureSettings = "tnum") }
    val groupStyle = remember {
        TextStyle(fontSize = 10.sp, fontWeight = FontWeight.Medium)
    }
    // The festival time zone is passed to AgeFormatting, so the age text and its measured width
    // follow it.
    val badgeZone = LocalFestivalTimeZone.current
    val currentDensity = LocalDensity.current

    // Pill size of each friend label: name, dot and age on one line, plus the zone name
    // on a second line for zone-only friends.
    val friendSizes = remember(friends, now, currentDensity, badgeZone) {
        val nameMaxWidth = (76f * density).roundToInt()
        val zoneMaxWidth = (108f * density).roundToInt()
        val scale = density.toDouble()
        // The separator dot is measured once per recompute and converted to dp.
        val dotWidth = friendMeasurer.measure("·", nameStyle, maxLines = 1).size.width / scale
        friends.associate { friend ->
            val nameLayout = friendMeasurer.measure(
                text = friend.name,
                style = nameStyle,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                constraints = Constraints(maxWidth = nameMaxWidth),
            )
            val ageLayout = friendMeasurer.measure(
                AgeFormatting.text(friend.ageSeconds, now, badgeZone),
                contactTimeStyle,
                maxLines = 1,
            )
            // The line is name, dot and age plus 8 dp of gaps. With a 120 px name, a 60 px age, a
            // 6 px dot and density 2, that gives 90 + 3 + 8 = 101 dp, and the pill is 117 dp wide
            // with 4 dp added to the height.
            val lineWidth = (nameLayout.size.width + ageLayout.size.width) / scale + dotWidth + 8.0
            val lineHeight = max(nameLayout.size.height, ageLayout.size.height) / scale
            var width = lineWidth + 16.0
            var height = lineHeight + 4.0
            // Only zone-only friends with a non-blank zone name get the second line. It can widen
            // the pill up to the zone text width plus 16 dp and adds its full height.
            if (friend.isZoneOnly) {
                val zoneName = friend.zoneName
                if (!zoneName.isNullOrBlank()) {
                    val zoneLayout = friendMeasurer.measure(
                        text = zoneName,
                        style = groupStyle,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        constraints = Constraints(maxWidth = zoneMaxWidth),
                    )
                    width = max(width, zoneLayout.size.width / scale + 16.0)
                    height += zoneLayout.size.height / scale
                }
            }
            // A duplicate friend id keeps the size of its last occurrence.
            friend.id to MapSize(width = width, height = height)
        }
    }

    // Pill size of a pile label, cached per (name, count, age text).
    val pileSize = remember(now, currentDensity, badgeZone, friendMeasurer) {
        val cache = HashMap<Triple<String?, Int, String>, MapSize>()
        val nameMaxWidth = (76f * density).roundToInt()
        val dotWidthPx = friendMeasurer.measure("·", nameStyle, maxLines = 1).size.width.toDouble()
        val countStyle = nameStyle.copy(fontFeatureSettings = "tnum")
        val dotWidth = dotWidthPx / density
        val sizeOf: (String?, Int, Double) -> MapSize = { name, count, ageSeconds ->
            val ageText = AgeFormatting.text(ageSeconds, now, badgeZone)
            cache.getOrPut(Triple(name, count, ageText)) {
                val ageLayout = friendMeasurer.measure(ageText, contactTimeStyle, maxLines = 1)
                val width: Double
                val height: Double
                // A named pile reads "name · count · age" and so needs two dots. An unnamed pile
                // reads "N friends · age" with one dot and 8 dp of gaps.
                if (name != null) {
                    val nameLayout = friendMeasurer.measure(
                        text = name,
                        style = nameStyle,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        constraints = Constraints(maxWidth = nameMaxWidth),
                    )
                    val countLayout = friendMeasurer.measure(count.toString(), countStyle, maxLines = 1)
                    width = (nameLayout.size.width + countLayout.size.width + ageLayout.size.width) /
                        density.toDouble() + 2.0 * dotWidth + 16.0
                    height = max(
                        nameLayout.size.height,
                        max(countLayout.size.height, ageLayout.size.height),
                    ) / density.toDouble()
                } else {
                    val countLayout = friendMeasurer.measure("$count friends", countStyle, maxLines = 1)
                    height = max(countLayout.size.height, ageLayout.size.height) / density.toDouble()
                    width = (countLayout.size.width + ageLayout.size.width) / density.toDouble() + dotWidth + 8.0
                }
                // The same 16 dp of width and 4 dp of height padding wraps both layouts. An
                // unnamed pile whose count and age total 100 px at density 2 comes to 50 + dot + 8
                // + 16 dp wide.
                MapSize(width = width + 16.0, height = height + 4.0)
            }
        }
        sizeOf
    }

    // --- Camera and interactive state. -----------------------------------------------

    val camera = remember {
        // Created once per composition, so initialRotation and initialMode apply only on first
        // entry and later changes to them are ignored.
        MapCamera().apply {
            rotation = initialRotation
            mode = initialMode
        }
    }
    var locateMessage by remember { mutableStateOf<String?>(null) }
    val backdrop = rememberGlassBackdrop()
    // A shared record of where the chrome panels sit. The gesture surface, the framing effects and
    // the resolver all read it to work out the free band.
    val chromeBounds = remember { MapChromeBounds() }
    // A single slot, so a newer command replaces any that MapGestureSurface has not yet consumed.
    var cameraCommand by remember { mutableStateOf<MapCameraCommand?>(null) }
    // The priority filters are local remembered state, unlike the categories held by services, so
    // they reset when this screen leaves composition.
    var hiddenPriorities by remember { mutableStateOf(emptySet<MapFilterChip>()) }
    var selectedPlace by remember { mutableStateOf(initialSelectedPlace) }
    // The tap handler keeps openPile and selectedPlace mutually exclusive.
    var openPile by remember { mutableStateOf<PositionedPile?>(null) }

    // Keyed on the id, so a screen event is logged each time a different stage is selected.
    LaunchedEffect(selectedPlace?.id) {
        if (selectedPlace is MapPlace.StagePlace) {
            Telemetry.log("screen", mapOf("screen" to "stage"))
        }
    }

    // Reports whether a detail card or pile sheet is open.
    val cardOpen = selectedPlace != null || openPile != null
    // When cardOpen changes, the old effect's dispose runs before the new effect. Going from open
    // to closed therefore reports false twice, and leaving composition while open still reports
    // false.
    DisposableEffect(cardOpen) {
        onCardOpenChange(cardOpen)
        onDispose { if (cardOpen) onCardOpenChange(false) }
    }

    // Without a usable grounds rectangle there is no map to show.
    val grounds = remember(pack, projection) { groundsRect(pack, projection) }
    // Everything remembered above still runs on this path; nothing below it runs when there are no
    // grounds.
    if (grounds == null) {
        MapUnavailable("The festival boundary is missing or lies outside the map image.")
        return
    }

    // The history starts fresh whenever the pack or projection changes.
    val frameHistory = remember(pack, projection) { MapFrameHistory() }

    // Resolves the drawn frame: places, labels, friends and piles.
    val frameResolver = remember(
        pack,
        projection,
        groups,
        friends,
        hasDirectFriends,
        pileStages,
        stageTiers,
        stageSizes,
        friendSizes,
        pileSize,
        isUserOnGrounds,
        selectedPlace?.id,
        hiddenCategories,
        hiddenPriorities,
        userCoordinateState,
    ) {
        // The resolver is rebuilt whenever any key changes. The user position is passed as State,
        // so location updates reach it without a rebuild. camera, chromeBounds and frameHistory
        // are not keys; the latter is already keyed on pack and projection.
        MapFrameResolver(
            pack,
            projection,
            groups,
            friends,
            hasDirectFriends,
            pileStages,
            stageTiers,
            stageSizes,
            friendSizes,
            pileSize,
            isUserOnGrounds,
            selectedPlace?.id,
            hiddenCategories,
            hiddenPriorities,
            camera,
            userCoordinateState,
            chromeBounds,
            frameHistory,
        )
    }

    // Opens the pile requested at launch once the viewport has been measured.
    LaunchedEffect(initialOpenPileId, frameResolver) {
        // With no id to open, the effect ends at once.
        val pileId = initialOpenPileId ?: return@LaunchedEffect
        // Re-evaluates whenever the viewport or anything the resolver reads changes. It yields
        // null until both viewport sides exceed 1. first() stops after the pile appears, so it
        // opens once per key; if the pile never appears, the effect waits until the keys change.
        val pile = snapshotFlow {
            if (camera.viewportWidth > 1.0 && camera.viewportHeight > 1.0) {
                frameResolver.resolve().piles.firstOrNull { it.id == pileId }
            } else {
                null
            }
        }.filterNotNull().first()
        openPile = pile
    }

    // Largest pill among the friends currently drawn.
    val maxFriendPill = remember(friendSizes, shownFriends) {
        // Friends with no size entry are skipped, and an empty list gives a 0×0 size.
        val sizes = shownFriends.mapNotNull { friendSizes[it.id] }
        MapSize(
            width = sizes.maxOfOrNull { it.width } ?: 0.0,
            height = sizes.maxOfOrNull { it.height } ?: 0.0,
        )
    }

    // Read as a function, so the locate handler gets the centre point at tap time.
    val userCentrePoint = rememberCentrePoint(userCoordinateState, isUserOnGrounds, pack, projection)
    val hasFix by remember(userCoordinateState) {
        // derivedStateOf makes only the change between having and not having a fix trigger
        // recomposition, not every coordinate update.
        derivedStateOf { userCoordinateState.value != null }
    }
    val centreBlocker by remember(userCoordinateState, isUserOnGrounds, pack, projection) {
        // Yields the reason centring is impossible, or null, and feeds the location button state.
        derivedStateOf {
            val coordinate = userCoordinateState.value
            cannotCentreReason(coordinate, centrePoint(coordinate, isUserOnGrounds, pack, projection))
        }
    }

    // Camera command that centres on the user when possible, otherwise fits the line.
    fun recenterCommand(animated: Boolean): MapCameraCommand {
        // Reads the coordinate at call time, not at composition time.
        val point = centrePoint(userCoordinateState.value, isUserOnGrounds, pack, projection)
        return if (point != null) {
            MapCameraCommand.Focus(point, CameraZoom.Relative(1.0), animated)
        } else {
            MapCameraCommand.FitLine()
        }
    }

    // --- Apply first-launch context. -------------------------------------------------
    LaunchedEffect(projection) {
        // Runs on entry and on each projection change. An explicit zoom focuses without animation
        // on the initial coordinate, else the user, else the pack centre. Approximate packs fit
        // the line; otherwise the camera recentres.
        cameraCommand = if (initialZoom != null) {
            val focus = initialFocusCoordinate ?: userCoordinateState.value ?: pack.center
            MapCameraCommand.Focus(projection.point(focus), CameraZoom.Relative(initialZoom), false)
        } else if (pack.isApproximate) {
            MapCameraCommand.FitLine()
        } else {
            recenterCommand(false)
        }
    }

    // Follows the top edge of the docked detail card.
    LaunchedEffect(chromeBounds, camera) {
        // Refits only while a card exists. A null top means no card, and it is skipped.
        snapshotFlow { chromeBounds.detailCard?.minY }.collect { top ->
            if (top != null) camera.refit(chromeBounds.freeBand(camera.viewportSize))
        }
    }

    // Keeps the selected place framed in the band left free by the chrome.
    val currentProjection by rememberUpdatedState(projection)
    // The projection is read through rememberUpdatedState, so a projection change is used without
    // restarting this effect.
    LaunchedEffect(selectedPlace?.id) {
        val place = selectedPlace ?: return@LaunchedEffect
        // A fresh token per selection makes each focus request distinct, even for the same point
        // and band.
        val request = Any()
        // distinctUntilChanged re-issues the focus only when the free band actually changes, for
        // example when the card resizes.
        snapshotFlow { if (chromeBounds.detailCard != null) chromeBounds.freeBand(camera.viewportSize) else null }
            .filterNotNull()
            .distinctUntilChanged()
            .collect { band ->
                cameraCommand = MapCameraCommand.Focus(
                    currentProjection.point(place.coordinate),
                    CameraZoom.Relative(1.0),
                    true,
                    false,
                    band,
                    request,
                )
            }
    }

    // Feeds the tile store with the tiles visible under the camera.
    // `remoteTiles == null` means a dataset without a tile grid.
    val remoteTiles = if (projection.hasMapImage) mapInfo?.tiles else null
    // On leaving composition, or when the store is swapped, the previous store is told nothing is
    // visible.
    DisposableEffect(tileStore) {
        onDispose { tileStore?.updateVisible(null, emptyList()) }
    }
    LaunchedEffect(mapImage, projection, density, remoteTiles, tileStore) {
        // Without an image, or with a projection that ignores it, no tiles are requested.
        if (mapImage == null || !projection.hasMapImage) {
            tileStore?.updateVisible(null, emptyList())
            return@LaunchedEffect
        }
        // Source pixels per canvas unit on each axis.
        val sourceScaleX = mapImage.sourceWidth / projection.canvasSize.width
        val sourceScaleY = mapImage.sourceHeight / projection.canvasSize.height
        // Any change to scale, offset, viewport size or rotation recomputes the visible rectangle.
        // collectLatest drops unfinished tile work when the camera moves again.
        snapshotFlow {
            Triple(camera.scale, camera.offsetX, camera.offsetY) to (camera.viewportSize to camera.rotation)
        }
            .map { camera.visibleRect() }
            .collectLatest { visible ->
                try {
                    val visibleTiles = mapImage.visibleTiles(visible, sourceScaleX, sourceScaleY, density, remoteTiles)
                    tileStore?.updateVisible(remoteTiles, visibleTiles)
                } catch (e: MapImageDecodeException) {
                    // Decode failures are handed to the caller, and collection continues with the
                    // next camera change.
                    onMapImageError(e)
                }
            }
    }

    Box(Modifier.fillMaxSize()) {
        // Only the layers inside this box are what the glass backdrop samples for the frosted
        // chrome.
        Box(Modifier.fillMaxSize().glassBackdropSource(backdrop)) {
            DuskBackground()
            // The user's zone is passed only while the user is on the grounds.
            MapCanvasLayer(
                pack,
                projection,
                mapImage,
                frameResolver,
                stageLabelLayouts,
                if (isUserOnGrounds) userZoneId else null,
                headingState,
                selectedPlace?.id,
                hiddenPriorities,
                ownPath = ownPath,
                tileStore = tileStore,
                tileRevisionState = tileRevisionState,
            )
            // Location-dependent friend rendering is enabled only while the user is on the grounds
            // and has a fix.
            MapFriendsOverlay(
                shownFriends,
                groups,
                pack.theme,
                frameResolver,
                hiddenCategories,
                isUserOnGrounds && hasFix,
                now,
            )
            MapOwnMarker(ownName, ownPhotoUrl, frameResolver)
        }
        // Sits above the drawn layers so it receives gestures. It is passed the free band, the
        // line band and, for approximate packs only, the line band again.
        MapGestureSurface(
            grounds,
            camera,
            cameraCommand,
            { viewport: MapSize -> chromeBounds.freeBand(viewport) },
            { viewport: MapSize -> chromeBounds.lineBand(viewport) },
            if (pack.isApproximate) { viewport: MapSize -> chromeBounds.lineBand(viewport) } else null,
            userCentrePoint,
            headingState,
            projection.northAngleRadians,
            active,
            { locateMessage = null },
            { screenPt: MapPoint -> frameResolver.drawnFrame?.let { tapTarget(screenPt, it) } },
            { target ->
                when (target) {
                    is MapTapTarget.Friend -> onSelectFriend(target.friendId)
                    is MapTapTarget.Pile -> {
                        // The pile is looked up from a fresh resolve, and any selected place is
                        // cleared so the two stay exclusive.
                        selectedPlace = null
                        openPile = frameResolver.resolve().piles.firstOrNull { it.id == target.pileId }
                    }
                    is MapTapTarget.Place -> {
                        openPile = null
                        selectedPlace = target.place
                    }
                    // A tap on empty map closes both the card and the sheet.
                    null -> {
                        selectedPlace = null
                        openPile = null
                    }
                }
            },
            topLevelTiles = remoteTiles?.topLevel,
            hasMapImage = projection.hasMapImage,
        )
        // Drawn above the gesture surface, so the chrome's own controls take touches first.
        MapChromeOverlay(
            pack,
            schedule,
            now,
            userCoordinateState,
            frameResolver.legendItems,
            backdrop,
            trace,
            onToggleTrace,
            hiddenPriorities,
            { chip: MapFilterChip ->
                hiddenPriorities = if (chip in hiddenPriorities) hiddenPriorities - chip else hiddenPriorities + chip
            },
            hiddenCategories,
            services::toggleMapCategoryHidden,
            legendExpanded,
            services::setMapLegendExpanded,
            selectedPlace,
            { selectedPlace = null },
            {
                // Shows the blocking reason as a message; otherwise it issues a Locate command.
                val reason = cannotCentreReason(userCoordinateState.value, userCentrePoint())
                if (reason != null) {
                    locateMessage = reason
                } else {
                    cameraCommand = MapCameraCommand.Locate()
                }
            },
            chromeBounds,
            MapLocationButtonState(camera.mode, camera.followWaiting, centreBlocker),
            camera,
            projection.northAngleRadians,
            { cameraCommand = MapCameraCommand.NorthUp() },
            locateMessage,
            ended,
            upcoming,
            approximateLines,
            badge,
            onOpenFestivals,
            atElsewhere,
            onShowElsewhere,
        )
        // The sheet is drawn last, on top of the chrome, and dismissing it clears openPile.
        openPile?.let { pile ->
            MapPileSheet(pile, groups, pack.theme, hiddenCategories, now, onSelectFriend) { openPile = null }
        }
    }
}
