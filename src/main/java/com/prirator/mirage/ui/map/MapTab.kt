/*
 * Gathers the app's trace, group, friend, location, tile and session state, derives what the
 * festival map needs, and hands it to MapScreen, or shows MapUnavailable when the grounds image
 * cannot be decoded. The tiled image is decoded off the main thread, keyed by its asset path, and
 * every image that is replaced or dropped is closed. Friend markers, the own zone and on-grounds
 * state are passed only on a live ground. Own path segments are computed in the background.
 * Picking a friend opens a directions overlay, which reports the pushed state to the caller and
 * holds the "direction.map" update wait until it is dismissed.
 */
package com.prirator.mirage.ui.map

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import com.prirator.mirage.LocalAppServices
import com.prirator.mirage.core.OwnPath
import com.prirator.mirage.core.logic.ApproximateWords
import com.prirator.mirage.core.logic.FestivalTimeLabels
import com.prirator.mirage.core.model.Coordinate
import com.prirator.mirage.core.model.FestivalSummary
import com.prirator.mirage.data.PackPair
import com.prirator.mirage.data.PackStore
import com.prirator.mirage.ui.components.rememberAgeTick
import com.prirator.mirage.ui.friends.LiveFriendDirection
import com.prirator.mirage.ui.shell.FullScreenOverlay
import com.prirator.mirage.ui.shell.UpdateWait
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.time.Instant
import java.time.ZoneId
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.sp
import com.prirator.mirage.core.logic.MapPlaceSet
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
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import kotlin.math.hypot
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Map
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.prirator.mirage.core.model.FriendPosition
import com.prirator.mirage.core.model.Me
import com.prirator.mirage.core.model.TraceEvent
import com.prirator.mirage.core.model.Zone
import com.prirator.mirage.data.Friend
import com.prirator.mirage.ui.components.EmptyState

private val STAGE_TAP_SLOP_DP = 32.0
private val PILE_TAP_SLOP_DP = 28.0
private val POI_TAP_SLOP_DP = 26.0
private val FRIEND_TAP_SLOP_DP = 30.0
private val STAGE_MARK_RADIUS_DP = 12.0
private val POI_MARK_RADIUS_DP = 12.5
private val POI_TAP_MIN_VISIBILITY = 0.35
/**
 * Passed to MapScreen as the zoom only when a focus stage was found, so an unknown or null
 * focusStageId requests no zoom.
 */
private const val SHOW_ON_MAP_ZOOM = 2.55
private const val MAP_BOUNDARY_ERROR = "The festival boundary is missing or lies outside the map image."
/**
 * Shown both when decoding throws and when MapScreen reports that the image failed later.
 */
private const val MAP_IMAGE_DECODE_ERROR = "Could not decode the festival map image."

/**
 * MapTab — the interactive festival map tab: the tiled grounds image, friends on the map,
 * the own trace path and, when a friend is picked, a full-screen directions overlay.
 */
@Composable
fun MapTab(
    pair: PackPair,
    phase: PackStore.Phase,
    focusStageId: String?,
    onPushedChange: (Boolean) -> Unit = {},
    onCardOpenChange: (Boolean) -> Unit = {},
    focusRequest: Int = 0,
    onOpenFestivals: (() -> Unit)? = null,
    atElsewhere: FestivalSummary? = null,
    onShowElsewhere: ((String) -> Unit)? = null,
) {
    val services = LocalAppServices.current
    val events by services.trace.events.collectAsState()
    val traceLive by services.traceLive.collectAsState()
    val traceEnded by services.traceEnded.collectAsState()
    val groupList by services.groups.groups.collectAsState()
    val friends by services.groups.friends.collectAsState()
    val liveFriends by services.friends.positions.collectAsState()
    val anchors by services.friends.anchorCount.collectAsState()
    // Kept as State objects rather than delegated values, so location and heading updates are read
    // inside MapScreen and do not recompose the whole tab.
    val mySelf = services.location.coordinate.collectAsState()
    val headingDeg = services.location.mapHeading.collectAsState()
    // Also kept as a State and passed through as tileRevision.
    val tilesVersion = services.mapTiles.revision.collectAsState()
    val inZone by services.location.zone.collectAsState()
    val onGrounds by services.location.isOnGrounds.collectAsState()
    val me by services.session.me.collectAsState()

    // Friend ages and the wall clock are re-read on each age tick and whenever positions change.
    val age = rememberAgeTick()
    // Keyed so these values stay stable between ticks, which keeps mapFriends from being rebuilt
    // on every recomposition.
    val elapsedNow = remember(age, anchors, liveFriends) { services.friends.elapsedNowMs() }
    val wallNow = remember(age, anchors, liveFriends) { Instant.now() }

    // Friend whose directions overlay is open, if any.
    var directionRequested by remember { mutableStateOf<String?>(null) }

    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycle = lifecycleOwner.lifecycle
    val lifecycleState by lifecycle.currentStateAsState()
    // Together with the overlay being closed, this decides the last active flag given to
    // MapScreen.
    val resumed = lifecycleState.isAtLeast(Lifecycle.State.RESUMED)

    UpdateWait("direction.map", directionRequested != null)
    // Keyed on the boolean, so each change disposes the old effect and reports the new value.
    // Opening the overlay reports false and then true. Leaving composition always reports false,
    // so the caller never stays in the pushed state.
    DisposableEffect(directionRequested != null) {
        onPushedChange(directionRequested != null)
        onDispose { onPushedChange(false) }
    }

    val notLive = phase != PackStore.Phase.Live
    val liveFestival by services.packs.liveFestival.collectAsState()
    // Gates friends, the own zone, the on-grounds flag and the ownScreenShown registration.
    val liveGround = PackStore.isLiveGround(pair.pack?.id, phase, liveFestival)
    // Calls to ownScreenShown(true) and ownScreenShown(false) are always paired. When liveGround
    // flips from true to false, disposing the old effect sends false, and the new effect sends
    // nothing.
    DisposableEffect(liveGround, services) {
        if (liveGround) {
            services.location.ownScreenShown(true)
        }
        onDispose {
            if (liveGround) {
                services.location.ownScreenShown(false)
            }
        }
    }

    Box(Modifier.fillMaxSize()) {
        val pack = pair.pack
        val map = pack.map
        // Re-resolved when the image URL or the pack revision changes, so a new revision of the
        // same pack reloads the image.
        val mapAssetFile = remember(map?.imageUrl, pack.packRev) {
            map?.let { services.packs.assetFile(it.imageUrl) }
        }
        // Both states are keyed by the file path, so a new path starts with no image and no error.
        var tiledMap by remember(mapAssetFile?.absolutePath) { mutableStateOf<TiledMapImage?>(null) }
        var mapLoadError by remember(mapAssetFile?.absolutePath) { mutableStateOf<String?>(null) }
        // Restarts on a path change, which cancels any decode still running for the old path.
        LaunchedEffect(mapAssetFile?.absolutePath) {
            mapLoadError = null
            // With no map asset, any held image is closed and cleared, and there is no error.
            if (mapAssetFile == null) {
                tiledMap?.close()
                tiledMap = null
                return@LaunchedEffect
            }
            var loaded: TiledMapImage? = null
            try {
                withContext(Dispatchers.IO) { loaded = TiledMapImage.open(mapAssetFile) }
                // The previous image is closed only after the new one has decoded, so a failed
                // decode keeps the old image.
                tiledMap?.close()
                tiledMap = loaded
            } catch (e: CancellationException) {
                // A decoded image that never reached the state would otherwise leak.
                loaded?.close()
                throw e
            } catch (e: MapImageDecodeException) {
                // Only the error is set. Whatever image was held stays in the state until the path
                // changes or the tab is disposed.
                mapLoadError = MAP_IMAGE_DECODE_ERROR
            }
        }
        DisposableEffect(mapAssetFile?.absolutePath) {
            // Closes the image that was held when the path changes or the tab leaves composition.
            onDispose { tiledMap?.close() }
        }

        // Joins live positions with known friends by id. Positions with no matching friend are
        // dropped. A position with no coordinate and no known zone is also dropped. For example, a
        // position with zoneId "z1" and no coordinate is drawn at z1's centre and marked
        // approximate.
        val mapFriends = remember(pack, liveFriends, friends, elapsedNow) {
            val zonesById = pack.zones.associateBy { it.id }
            val friendsById = friends.associateBy { it.id }
            buildList {
                for (position in liveFriends.values) {
                    val friend = friendsById[position.id] ?: continue
                    val zone = position.zoneId?.let { zonesById[it] }
                    // Without an exact coordinate the friend is placed at the centre of their zone.
                    val coordinate: Coordinate
                    val approximate: Boolean
                    val exact = position.coordinate
                    if (exact != null) {
                        coordinate = exact
                        approximate = false
                    } else {
                        if (zone == null) continue
                        coordinate = zone.center
                        approximate = true
                    }
                    add(
                        MapFriendItem(
                            friend.id,
                            friend.name,
                            friend.photoUrl?.takeUnless { it.isBlank() },
                            coordinate,
                            friend.groupIds,
                            services.friends.ageSeconds(position, elapsedNow),
                            approximate,
                            zone?.id,
                            zone?.name,
                            friend.isDirect,
                        )
                    )
                }
            }
        }

        // Null when no events are recorded for this pack, and that also hides the path.
        val ownEvents = events[pack.id]
        // Upcoming festivals have no trace setting, so OwnPath.isShown receives null.
        val traceOn = when (phase) {
            PackStore.Phase.Live -> traceLive
            PackStore.Phase.Ended -> traceEnded
            PackStore.Phase.Upcoming -> null
        }
        val traceShown = OwnPath.isShown(phase.festivalPhase, traceOn)
        // Recomputed on the Default dispatcher whenever visibility or the events change. A hidden
        // trace yields an empty list.
        val ownPath by produceState(emptyList<List<Coordinate>>(), traceShown, ownEvents) {
            value = if (!traceShown || ownEvents == null) {
                emptyList()
            } else {
                withContext(Dispatchers.Default) { OwnPath.segments(ownEvents) }
            }
        }

        val focusStage = remember(pack.stages, focusStageId) {
            focusStageId?.let { id -> pack.stages.firstOrNull { it.id == id } }
        }

        if (mapLoadError != null) {
            MapUnavailable(mapLoadError!!)
        } else {
            // Keying on focusRequest recreates MapScreen even for the same stage, so a new request
            // applies the focus zoom and centre again.
            key(pack.id, focusStage?.id, focusRequest) {
                MapScreen(
                    pack,
                    map,
                    tiledMap,
                    pair.schedule,
                    groupList,
                    if (!liveGround) emptyList() else mapFriends,
                    liveGround && friends.any { it.isDirect },
                    me?.name ?: "You",
                    me?.photoUrl,
                    mySelf,
                    headingDeg,
                    if (liveGround) inZone?.id else null,
                    liveGround && onGrounds,
                    wallNow,
                    focusStage?.let { SHOW_ON_MAP_ZOOM },
                    focusStage?.coordinate,
                    focusStage?.let { MapPlace.StagePlace(it) },
                    { friendId ->
                        services.updates.setWait("direction.map", true)
                        // The wait is set at once in the click handler, before recomposition lets
                        // UpdateWait see the new state.
                        directionRequested = friendId
                    },
                    {
                        // MapScreen's failure callback drops and closes the image, and the error
                        // branch then replaces the map.
                        tiledMap?.close()
                        tiledMap = null
                        mapLoadError = MAP_IMAGE_DECODE_ERROR
                    },
                    onCardOpenChange,
                    notLive,
                    phase == PackStore.Phase.Upcoming,
                    ApproximateWords.mapLines(pack, phase.festivalPhase),
                    when (phase) {
                        PackStore.Phase.Live -> "Live"
                        PackStore.Phase.Ended -> "Ended"
                        // Upcoming festivals show a start chip, computed from startsAt in the
                        // pack's own time zone at wallNow.
                        PackStore.Phase.Upcoming ->
                            FestivalTimeLabels.startChip(pack.startsAt, ZoneId.of(pack.timeZone), wallNow)
                    },
                    onOpenFestivals,
                    atElsewhere,
                    onShowElsewhere,
                    ownPath,
                    if (OwnPath.offersSwitch(phase.festivalPhase, liveGround, !ownEvents.isNullOrEmpty())) {
                        // The current visibility is passed only when OwnPath.offersSwitch allows a
                        // switch. Otherwise null means no switch is shown.
                        traceShown
                    } else {
                        null
                    },
                    { services.setTraceShown(phase == PackStore.Phase.Ended, !traceShown) },
                    directionRequested == null && resumed,
                    tileStore = services.mapTiles,
                    tileRevisionState = tilesVersion,
                )
            }
        }

        // Drawn after the map inside the Box, so it sits above it. Both dismiss paths clear
        // directionRequested, which ends the pushed state and the update wait.
        directionRequested?.let { friendId ->
            FullScreenOverlay({ directionRequested = null }) {
                FriendDirectionsSheet(
                    pack = pack,
                    friendId = friendId,
                    liveFestival = liveFestival,
                    onClose = { directionRequested = null },
                )
            }
        }
    }
}

/*
 * Renders the festival map screen. It first derives the geometry that stays fixed while the data
 * is unchanged: the projection, the place list, the stage tiers and the label and pill sizes, all
 * in dp. It then builds a MapFrameResolver from all of these, and every drawn layer and tap test
 * reads the frame from it. Camera moves are requested by writing a MapCameraCommand into one state
 * slot, which MapGestureSurface consumes. The camera and chromeBounds objects are shared across
 * effects, layers and handlers. The effects keep the selected place framed, refit the camera when
 * the detail card moves, and feed the tile store with visible tiles.
 */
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
    val currentFrameResolver by rememberUpdatedState(frameResolver)
    LaunchedEffect(initialOpenPileId) {
        // With no id to open, the effect ends at once.
        val pileId = initialOpenPileId ?: return@LaunchedEffect
        // Re-evaluates whenever the viewport or anything the resolver reads changes. It yields
        // null until both viewport sides exceed 1. first() stops after the pile appears, so it
        // opens once per key; if the pile never appears, the effect keeps waiting.
        val pile = snapshotFlow {
            if (camera.viewportWidth > 1.0 && camera.viewportHeight > 1.0) {
                currentFrameResolver.resolve().piles.firstOrNull { it.id == pileId }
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

    // Camera command that centres on the user when possible, otherwise on the pack centre.
    fun recenterCommand(animated: Boolean): MapCameraCommand {
        // Reads the coordinate at call time, not at composition time.
        val point = centrePoint(userCoordinateState.value, isUserOnGrounds, pack, projection)
        return MapCameraCommand.Focus(point ?: projection.point(pack.center), CameraZoom.Relative(1.0), animated)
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
        val request = UUID.randomUUID().toString()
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
        // Decode failures are handed to the caller, and collection continues with the next
        // camera change.
        val updateTiles = TileRegionUpdater(density, remoteTiles, tileStore, sourceScaleX, sourceScaleY, mapImage, onMapImageError)
        VisibleMapFlow(
            snapshotFlow {
                Triple(camera.scale, camera.offsetX, camera.offsetY) to (camera.viewportSize to camera.rotation)
            },
            camera,
        )
            .collectLatest { visible -> updateTiles(visible) }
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
            topTileLevel = remoteTiles?.topLevel,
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
                // Shows the blocking reason as a message; otherwise it clears it and issues a Locate command.
                val reason = cannotCentreReason(userCoordinateState.value, userCentrePoint())
                if (reason != null) {
                    locateMessage = reason
                } else {
                    locateMessage = null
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

/*
 * Turns taps, filter-chip toggles and recenter requests on the map into updates of shared Compose
 * state. A tap point is resolved by tapTarget against the drawn frame layout, then handleMapTap
 * rechecks that frame and writes the selected place, selected pile or a pending camera command.
 * Pile taps go through pileTapAction, which either opens the pile sheet or yields a zoom command.
 * Whenever a zoom or focus command is stored, the camera mode is set to Free first.
 */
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
        points = focus,
        friendAnchors = friends,
        userPoint = userPoint,
        labelPadding = insets,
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
        ?.let { return MapTapTarget.Place(it.second.place) }

    pois
        .filter { dist(pt, it.screenPoint) <= 12.5 }
        .minByOrNull { dist(pt, it.screenPoint) }
        ?.let { return MapTapTarget.Place(it.place) }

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
    return nearest?.let { MapTapTarget.Place(it.first.place) }
}

/*
 * Gives the map tab its hit-test check, its grounds bounds and its camera and "Center on me"
 * decisions, plus a placeholder screen shown when no map can be drawn. A tap target counts only if
 * the current frame actually holds it. The grounds rect is projected from the pack boundary and,
 * when a map image exists, trimmed to the canvas. Camera commands for the crew filter depend on
 * how many distinct points remain. The one-line readers and setters at the end just get or replace
 * the current value of state owned by MapTab and MapScreen.
 */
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
        EmptyState(icon = Icons.Rounded.Map, title = "Map unavailable", detail = reason)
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

// The pack id is only passed on when it belongs to the festival currently shown.
@Composable
private fun FriendDirectionsSheet(pack: Pack, friendId: String, liveFestival: FestivalSummary?, onClose: () -> Unit) {
    var id: String? = pack.id
    if (id != liveFestival?.id) {
        id = null
    }
    LiveFriendDirection(id, friendId, onClose)
}
