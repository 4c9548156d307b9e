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
import com.prirator.mirage.ui.shell.FullScreenOverlay
import com.prirator.mirage.ui.shell.UpdateWait
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.time.Instant
import java.time.ZoneId
import kotlin.coroutines.cancellation.CancellationException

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
                loaded = withContext(Dispatchers.IO) { TiledMapImage.decode(mapAssetFile) }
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
                    { services.setTraceShown(phase, !traceShown) },
                    directionRequested == null && resumed,
                    mapTiles = services.mapTiles,
                    tileRevision = tilesVersion,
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
