/*
 * Lets an event owner put each lineup stage on a map of the gathering's boundary and size a
 * circular zone around it, saving one stage at a time. StagesRow toggles the full-screen
 * PlaceStagesScreen, which collects the cached pack for the gathering and turns it into rows
 * through stageRows. Taps inside the boundary set a pending coordinate. ZoneOverlay paints the
 * placed zones and the pending circle on a Canvas above the map, and ZoneHandle turns finger drags
 * into a radius. Saving calls placeStage and then refreshes the pack cache. Selection, pending
 * point, radius, saving flag and error are remembered state that all these callbacks read and
 * write.
 */
package com.prirator.mirage.ui.events.owner

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

import com.prirator.mirage.LocalAppServices
import com.prirator.mirage.core.Geometry
import com.prirator.mirage.core.logic.AreaShapes
import com.prirator.mirage.core.logic.EventWriteSite
import com.prirator.mirage.core.model.Coordinate
import com.prirator.mirage.core.model.Gathering
import com.prirator.mirage.core.model.Pack
import com.prirator.mirage.ui.components.GlassButton
import com.prirator.mirage.ui.events.create.Chip
import com.prirator.mirage.ui.events.create.Line
import com.prirator.mirage.ui.events.create.lineAfter
import com.prirator.mirage.ui.events.map.MapFocus
import com.prirator.mirage.ui.events.map.MapPin
import com.prirator.mirage.ui.events.map.RealWorldMap
import com.prirator.mirage.ui.events.map.RealWorldMapState
import com.prirator.mirage.ui.events.map.rememberRealWorldMapState
import com.prirator.mirage.ui.me.FullScreenGlassDialog
import com.prirator.mirage.ui.theme.MirageColors
import com.prirator.mirage.ui.theme.MirageType

import java.util.concurrent.CancellationException

import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// The zone radius set when a stage has none yet.
private const val NEW_ZONE_RADIUS_M = 40.0

// The smallest radius the drag handle can set.
private const val SMALLEST_ZONE_RADIUS_M = 1.0

/// A button that opens the stage placement screen.
@Composable
fun StagesRow(gathering: Gathering) {
    // Closing the screen sets this back to false, which takes the dialog out of composition.
    val placing = remember { mutableStateOf(false) }
    GlassButton(
        "Place the stages",
        modifier = Modifier.fillMaxWidth(),
        onClick = { placing.value = true },
    )
    // While false the screen is not composed at all, so its remembered selection, pending point
    // and radius are dropped on close and start fresh on the next open.
    if (placing.value) {
        PlaceStagesScreen(gathering) { placing.value = false }
    }
}

/// The pack's stages paired with the geometry placement gives them, where any.
/// Empty until the pack has a lineup.
private fun stageRows(pack: Pack?): List<StageRow> {
    // A null pack and a pack without a lineup both give an empty list, which the screen shows as
    // "No stages yet".
    val lineup = pack?.lineup ?: return emptyList()
    // Rows follow the lineup's order field, not the order of pack.stages. A stage with no matching
    // located entry still gets a row, with null at, zone and radiusM.
    return lineup.stages.sortedBy { it.order }.map { stage ->
        val located = pack.stages.firstOrNull { it.id == stage.id }
        // The zone is reached through the located stage's zoneId. If no zone has that id, the row
        // keeps its coordinate but has no polygon and no radius.
        val zone = located?.let { loc -> pack.zones.firstOrNull { it.id == loc.zoneId } }
        // The radius is the distance from the zone's center to its first polygon vertex. An empty
        // polygon gives null, and the screen then falls back to NEW_ZONE_RADIUS_M.
        StageRow(
            stage = stage,
            at = located?.coordinate,
            zone = zone?.polygon,
            radiusM = zone?.let { z ->
                z.polygon.firstOrNull()?.let { Geometry.distance(z.center, it) }
            },
        )
    }
}

/// Place the stages on the map: pick a stage, tap where it is, and drag the
/// handle to size its zone. One stage is saved at a time.
@Composable
fun PlaceStagesScreen(gathering: Gathering, onClose: () -> Unit) {
    val services = LocalAppServices.current
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    val mapState = rememberRealWorldMapState()

    // Any new value of pairs recomposes the screen, and rows is rebuilt from the gathering's
    // entry. A missing entry gives a null pack.
    val pack = services.packs.pairs
        .collectAsState().value[gathering.id]?.pack
    // Recomputed on every recomposition, not remembered, so it always mirrors the latest pack.
    val rows = stageRows(pack)

    // Only the id is held. The row itself is looked up again each time, so it reflects refreshed
    // placement data.
    val selectedId = remember { mutableStateOf<String?>(null) }
    // Where the selected stage is being placed, and how large its circle is.
    val pending = remember { mutableStateOf<Coordinate?>(null) }
    // Reset whenever a stage is chosen: to the stored radius of a placed stage, or to 40 m for one
    // without a zone.
    var radius by remember { mutableDoubleStateOf(NEW_ZONE_RADIUS_M) }
    // Guards against a second save starting while one is in flight. It also drives the button's
    // busy look.
    val saving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    // Fit the map to the gathering's boundary.
    val focus = remember(gathering.boundary) {
        MapFocus.Fit(gathering.boundary)
    }

    // Null when nothing is chosen, or when the chosen id no longer appears in rows.
    val selected = rows.firstOrNull { it.stage.id == selectedId.value }

    FullScreenGlassDialog(onClose) {
        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            ScreenHeader("Place the stages", onClose)

            if (rows.isEmpty()) {
                Text(
                    "No stages yet",
                    color = MirageColors.textPrimary,
                    style = MirageType.bodyMedium,
                )
                Line("Stages come from the lineup. Paste it first.")
            } else {
                // The selected stage's pin sits at the pending point if there is one, otherwise at
                // its stored spot. A stage with neither gets no pin, so choosing an unplaced stage
                // shows nothing until the first tap.
                val pins = rows.mapNotNull { row ->
                    val at = if (row.stage.id == selectedId.value) pending.value ?: row.at else row.at
                    at?.let {
                        MapPin(
                            id = row.stage.id,
                            at = it,
                            color = if (row.stage.id == selectedId.value) MirageColors.burntOrange
                            else MirageColors.aqua,
                        )
                    }
                }

                // weight(1f) gives the map all the column height left over after the header, chips
                // and controls.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .clip(RoundedCornerShape(24.dp)),
                ) {
                    RealWorldMap(
                        modifier = Modifier.fillMaxSize(),
                        state = mapState,
                        focus = focus,
                        area = gathering.boundary,
                        pins = pins,
                        onTap = { coordinate ->
                            if (selected != null) {
                                // Taps do nothing until a stage is selected. A tap outside the
                                // boundary only sets the error and leaves any earlier pending
                                // point in place.
                                if (Geometry.contains(gathering.boundary, coordinate)) {
                                    pending.value = coordinate
                                    error.value = null
                                } else {
                                    error.value = "Tap inside the event's area."
                                }
                            }
                        },
                        onPinTap = { id ->
                            rows.firstOrNull { it.stage.id == id }?.let {
                                // Choosing a stage by its pin behaves like choosing its chip: the
                                // pending point is cleared, and the radius goes back to the stored
                                // value or the default.
                                selectedId.value = it.stage.id
                                pending.value = null
                                radius = it.radiusM ?: NEW_ZONE_RADIUS_M
                                error.value = null
                            }
                        },
                    )
                    // Drawn over the map in screen space rather than handed to it.
                    ZoneOverlay(
                        state = mapState,
                        zones = rows.mapNotNull {
                            // While a new spot is pending, the selected stage's stored zone is
                            // hidden, so only the orange pending circle shows for it.
                            if (it.stage.id == selectedId.value && pending.value != null) null
                            else it.zone
                        },
                        pending = pending.value?.let { at ->
                            AreaShapes.circle(at, radiusM = radius)
                        },
                    )
                    // The handle exists only while a point is pending. Its position is vertex 1 of
                    // a four-vertex circle, a point on the circumference at the current radius.
                    // Drags turn the finger's screen point into a coordinate, and the radius
                    // becomes its distance from the center, floored at 1 m; a finger 0.3 m away
                    // gives 1 m. A null from toCoordinate leaves the radius unchanged.
                    pending.value?.let { at ->
                        ZoneHandle(
                            tick = mapState.cameraTick,
                            position = {
                                mapState.toScreen(
                                    AreaShapes.circle(at, radiusM = radius, points = 4)[1],
                                )
                            },
                            density = density.density,
                            onDrag = { offset ->
                                mapState.toCoordinate(offset)?.let { dropped ->
                                    radius = Geometry.distance(at, dropped)
                                        .coerceAtLeast(SMALLEST_ZONE_RADIUS_M)
                                }
                            },
                        )
                    }
                }

                // Scrolls sideways so a long lineup's chips stay reachable on a narrow screen.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    for (row in rows) {
                        // The label depends on the stored location only, so a stage with a pending
                        // but unsaved point still reads "Place".
                        val label = if (row.at == null) "Place ${row.stage.name}" else "Move ${row.stage.name}"
                        Chip(
                            title = label,
                            selected = row.stage.id == selectedId.value,
                            onClick = {
                                selectedId.value = row.stage.id
                                pending.value = null
                                radius = row.radiusM ?: NEW_ZONE_RADIUS_M
                                error.value = null
                            },
                        )
                    }
                }

                // Nothing below the chips appears until a stage is chosen. After that, a hint
                // shows until the first valid tap, then the radius readout and the Save button.
                if (selected != null) {
                    val at = pending.value
                    if (at == null) {
                        Line("Tap the map where ${selected.stage.name} is.")
                    } else {
                        Text(
                            "Zone ${radius.roundToInt()} m",
                            color = MirageColors.textPrimary,
                            style = MirageType.bodyMedium,
                        )
                        Line("Drag the dot on the circle to change its size.")
                        GlassButton(
                            "Save",
                            primary = true,
                            loading = saving.value,
                            modifier = Modifier.fillMaxWidth(),
                            onClick = {
                                if (saving.value) return@GlassButton
                                saving.value = true
                                error.value = null
                                scope.launch {
                                    try {
                                        // Returns the updated gathering. Its packRev and
                                        // scheduleRev are passed to refresh so the cache can fetch
                                        // the matching pack.
                                        val updated = services.gatherings.placeStage(
                                            id = gathering.id,
                                            stageId = selected.stage.id,
                                            lat = at.lat,
                                            lon = at.lon,
                                            radiusM = radius,
                                        )
                                        // Refresh the pack cache so it follows the placed zone.
                                        services.packs.refresh(
                                            updated.id,
                                            updated.packRev,
                                            updated.scheduleRev,
                                        )
                                        // Cleared only after both calls succeed. A failure keeps
                                        // the selection and pending point so the user can press
                                        // Save again.
                                        pending.value = null
                                        selectedId.value = null
                                    } catch (ce: CancellationException) {
                                        // Rethrown so that cancelling the scope, as when the
                                        // screen leaves composition, is not reported as a failed
                                        // save.
                                        throw ce
                                    } catch (e: Exception) {
                                        // lineAfter turns the failure into a message for this
                                        // write site. A null result closes the screen instead of
                                        // showing text.
                                        when (val s = services.gatherings.lineAfter(
                                            gathering.id,
                                            e,
                                            EventWriteSite.Stage,
                                        )) {
                                            // No message to show: close the screen.
                                            null -> onClose()
                                            else -> error.value = s
                                        }
                                    } finally {
                                        // Runs on success, failure and cancellation alike, so the
                                        // button never stays busy.
                                        saving.value = false
                                    }
                                }
                            },
                        )
                    }
                }
                // One slot serves both the boundary-tap warning and save failures. Choosing
                // another stage or making a valid tap clears it.
                error.value?.let { Line(it, MirageColors.amber) }
                // spacedBy puts a gap between children, so this zero-size last child adds one more
                // 14 dp gap below the final item.
                Spacer(Modifier.size(0.dp))
            }
        }
    }
}

/// The zones already placed, and the one being placed in a different colour.
@Composable
private fun ZoneOverlay(
    state: RealWorldMapState,
    zones: List<List<Coordinate>>,
    pending: List<Coordinate>?,
) {
    // Read the tick so the overlay repaints as the map moves underneath it.
    state.cameraTick
    // Placed zones are painted first so that the pending circle lands on top of them.
    Canvas(Modifier.fillMaxSize()) {
        for (polygon in zones) zone(state, polygon, MirageColors.aqua)
        pending?.let { zone(state, it, MirageColors.burntOrange) }
    }
}

/**
 * Fills the polygon at 22% alpha and then outlines it with a 2 dp stroke in the full colour.
 */
private fun DrawScope.zone(
    state: RealWorldMapState,
    polygon: List<Coordinate>,
    color: Color,
) {
    // Vertices that can't be put on screen are dropped rather than drawn at a guessed spot.
    val points = polygon.mapNotNull(state::toScreen)
    // Fewer than three projectable points can't enclose an area, so nothing is drawn.
    if (points.size < 3) return
    val path = Path().apply {
        moveTo(points[0].x, points[0].y)
        for (p in points.drop(1)) lineTo(p.x, p.y)
        close()
    }
    drawPath(path, color.copy(alpha = 0.22f))
    drawPath(path, color, style = Stroke(width = 2.dp.toPx()))
}

/// The drag handle on the edge of the circle being sized. Dragging reports the
/// *finger's* position, not the dot's: the dot is only ever drawn at the
/// measured radius.
@Composable
private fun ZoneHandle(
    tick: Int,
    position: () -> Offset?,
    density: Float,
    onDrag: (Offset) -> Unit,
) {
    // Read during composition; no handle when the position can't be put on screen.
    val at = position() ?: return
    // Half of the 44 dp touch box, in pixels, so offsetting by it centres the box on the handle
    // point. At density 2.0 the offset is 44 px and the box is 88 px wide.
    val size = 22f * density
    // The finger, not the dot. Reset to the handle's position when a drag starts.
    var finger by remember { mutableStateOf(Offset.Zero) }
    // Latest readings for the long-lived gesture handlers.
    val latestPosition = rememberUpdatedState(position)
    // pointerInput(Unit) never restarts its handler, so it reads these holders to see the newest
    // position lambda and drag callback.
    val latestDrag = rememberUpdatedState(onDrag)
    Box(
        Modifier
            .offset {
                // The lambda form of offset applies the shift at placement time, in whole pixels.
                IntOffset(
                    (at.x - size).roundToInt(),
                    (at.y - size).roundToInt(),
                )
            }
            // A finger-sized target around a little dot.
            .size(44.dp)
            .pointerInput(Unit) {
                // On drag start, the finger is set to the handle's current screen point, or to
                // Offset.Zero if that can't be computed. Each delta is added to it, and the
                // running point is reported, so the radius follows the finger even where the
                // redrawn dot lands elsewhere.
                detectDragGestures(
                    onDragStart = { finger = latestPosition.value() ?: Offset.Zero },
                    onDrag = { change, drag ->
                        change.consume()
                        finger += drag
                        latestDrag.value(finger)
                    },
                )
            },
        contentAlignment = Alignment.Center,
    ) {
        // The visible 22 dp dot, centred inside the larger 44 dp touch target.
        Box(
            Modifier
                .size(22.dp)
                .background(MirageColors.pearl, CircleShape)
                .border(3.dp, MirageColors.burntOrange, CircleShape),
        )
    }
}
