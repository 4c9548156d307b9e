/*
 * Lets the user pick an event's area around a pin as a circle, a hand-drawn polygon or an outline
 * the server offers for the venue. The composable keeps its state in remembered variables. Every
 * settled shape is put into `input`, and an effect keyed on `input` sends it to `checkArea`. The
 * server's answer becomes `result`, and the finish button is enabled only when that answer matches
 * the current `input`. A second effect, keyed on the pin, looks up the outline offer. The circle
 * handle turns screen drags into a radius through the map state, and small helpers format the
 * distance and walking-time text.
 */
package com.prirator.mirage.ui.events.create

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.prirator.mirage.LocalAppServices
import com.prirator.mirage.core.Geometry
import com.prirator.mirage.core.logic.AreaShapes
import com.prirator.mirage.core.logic.EventWriteSite
import com.prirator.mirage.core.model.AreaInput
import com.prirator.mirage.core.model.Coordinate
import com.prirator.mirage.data.ApiError
import com.prirator.mirage.ui.components.GlassButton
import com.prirator.mirage.ui.components.GlassCard
import com.prirator.mirage.ui.events.map.MapFocus
import com.prirator.mirage.ui.events.map.MapPin
import com.prirator.mirage.ui.events.map.RealWorldMap
import com.prirator.mirage.ui.events.map.rememberRealWorldMapState
import com.prirator.mirage.ui.glass.GlassStyle
import com.prirator.mirage.ui.glass.mirageGlass
import com.prirator.mirage.ui.theme.MirageColors
import com.prirator.mirage.ui.theme.MirageType
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt

/**
 * Chooses the event's area around [pin]: a circle, a drawn polygon, or an
 * outline Mirage offers for the venue.
 *
 * [current] is the existing boundary when editing: the step opens on that
 * ring, and sending it back unchanged does not count as finishing.
 */
@Composable
fun AreaStep(
    pin: Coordinate,
    checked: CheckedArea?,
    onBack: () -> Unit,
    onNext: (CheckedArea) -> Unit,
    current: List<Coordinate>? = null,
    buttonTitle: String = "Next",
) {
    val services = LocalAppServices.current
    val here by services.location.coordinate.collectAsState()

    // Keyed on Unit, so the location service is told the screen is shown once when it enters
    // composition and told again when it leaves.
    DisposableEffect(Unit) {
        services.location.positionScreenShown(true)
        onDispose { services.location.positionScreenShown(false) }
    }

    val mapState = rememberRealWorldMapState()
    val density = LocalDensity.current

    // A circle reopens at its own radius; anything else starts at 300 m.
    val initialRadius = (checked?.input as? AreaInput.Circle)?.radiusM ?: 300.0

    // The outline test comes before the polygon test because an outline is also sent as a Polygon
    // input and would otherwise reopen in Draw mode.
    var mode by remember {
        mutableStateOf(
            when {
                // A shape taken from Mirage's outline reopens as an outline;
                // any other polygon reopens drawn.
                checked?.outline == true -> AreaMode.Outline
                startInput(pin, checked, current) is AreaInput.Polygon -> AreaMode.Draw
                else -> AreaMode.Circle
            },
        )
    }
    var radiusM by remember { mutableDoubleStateOf(initialRadius) }
    // `input` and `result` start from the same shape, so a reopened checked area already matches
    // and the check effect skips it.
    var input by remember { mutableStateOf<AreaInput?>(startInput(pin, checked, current)) }
    var result by remember { mutableStateOf(checked) }
    var checking by remember { mutableStateOf(false) }
    var areaError by remember { mutableStateOf<String?>(null) }
    var drawing by remember { mutableStateOf(false) }
    // Starts as Looking, so no outline button or message shows until the lookup finishes.
    var offer by remember { mutableStateOf<OutlineOffer>(OutlineOffer.Looking) }
    // The camera starts on the checked area, else the current ring, else the
    // default circle.
    var focus by remember {
        mutableStateOf<MapFocus>(MapFocus.Fit(checked?.area?.boundary ?: current ?: AreaShapes.circle(pin, initialRadius)))
    }

    // Does Mirage know this venue's real outline?
    LaunchedEffect(pin) {
        // Keyed on the pin: a new pin cancels the running lookup and starts another.
        offer =
            try {
                val found = services.api.outline(pin.lat, pin.lon).outline
                if (found != null) OutlineOffer.Found(found) else OutlineOffer.None
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that leaving the screen does not become a Failed
                // offer.
                throw e
            } catch (e: ApiError) {
                // A 503 is treated as no offer, not as an error.
                if (e.status == 503) OutlineOffer.None else OutlineOffer.Failed("Mirage couldn't look up the venue's outline.")
            } catch (e: Exception) {
                OutlineOffer.Failed("Mirage couldn't look up the venue's outline.")
            }
    }

    // Check whenever the shape settles. While dragging, only the painted
    // shape moves.
    LaunchedEffect(input) {
        // A null input means Draw mode is waiting for a shape, so nothing is checked.
        val shape = input ?: return@LaunchedEffect
        // A shape already checked is not sent again, for example the input restored from `checked`
        // on reopening.
        if (result?.input == shape) return@LaunchedEffect
        // The unchanged existing ring is not checked, so `result` stays empty and the finish
        // button stays disabled until the shape changes.
        if (current != null && shape == AreaInput.Polygon(current)) return@LaunchedEffect
        checking = true
        areaError = null
        try {
            // This local `checked` is the server's answer and shadows the parameter; its boundary,
            // which may differ from the shape sent, is what gets painted and confirmed.
            val checked = services.api.checkArea(shape)
            // The outline flag is taken from the mode when the check completes.
            result = CheckedArea(shape, checked, mode == AreaMode.Outline)
            focus = MapFocus.Fit(checked.boundary)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Clearing the result disables the finish button until a new shape passes.
            result = null
            areaError = failureText(e, EventWriteSite.Area)
            // A rejected drawn shape sends the user back to drawing.
            if ((shape is AreaInput.Polygon) && mode == AreaMode.Draw) drawing = true
        } finally {
            // This also runs on cancellation, so `checking` never stays stuck on when a newer
            // input restarts the effect.
            checking = false
        }
    }

    // What the map paints.
    val shape: List<Coordinate>? =
        if (mode == AreaMode.Circle && result?.input != AreaInput.Circle(pin, radiusM)) {
            // Grow/shrink feel live, before the check reports back.
            AreaShapes.circle(pin, radiusM)
        } else if (result != null && result?.input == input) {
            // A circle whose radius differs from the checked circle is painted locally. For
            // example, during a drag to 420 m over a checked 300 m circle, the 420 m ring shows at
            // once. Otherwise a checked input shows the server's boundary, and a drawn polygon
            // still waiting for its check shows its raw points.
            result?.area?.boundary
        } else {
            (input as? AreaInput.Polygon)?.points
        }

    StepFrame(
        title = "How big?",
        onBack = onBack,
        content = {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                // When a drawing is finished, drawing mode ends and the polygon becomes the input,
                // which starts a check.
                RealWorldMap(
                    state = mapState,
                    modifier = Modifier.fillMaxSize(),
                    focus = focus,
                    area = shape,
                    ownLocation = here,
                    pins = listOf(MapPin("pin", pin)),
                    drawing = drawing,
                    onDrawn = {
                        drawing = false
                        input = AreaInput.Polygon(it)
                    },
                )
                // A handle on the circle's edge to drag its radius; hidden
                // while drawing.
                if (mode == AreaMode.Circle && !drawing) {
                    // The handle sits on one point of a coarse four-step circle at the current
                    // radius. A changed `cameraTick` makes the handle recompose, so that point is
                    // recomputed after the camera moves.
                    CircleHandle(
                        cameraTick = mapState.cameraTick,
                        position = { mapState.toScreen(AreaShapes.circle(pin, radiusM, points = 4)[1]) },
                        density = density.density,
                        onDrag = { screen ->
                            mapState.toCoordinate(screen)?.let {
                                // The radius is the map distance from the pin to the finger, never
                                // below 100 m. Only `radiusM` changes while dragging, so the
                                // circle is sent for checking once, when the drag ends.
                                radiusM = Geometry.distance(pin, it).coerceAtLeast(SmallestRadiusM)
                            }
                        },
                        onDragEnd = { input = AreaInput.Circle(pin, radiusM) },
                    )
                }
                // The hint card appears only while the map is taking a drawing.
                if (drawing) {
                    GlassCard(
                        Modifier.align(Alignment.TopCenter).padding(horizontal = 20.dp),
                        cornerRadius = 14.dp,
                    ) {
                        Text(
                            "Draw the area you want covered",
                            style = MirageType.detail,
                            modifier = Modifier.padding(horizontal = 14.dp, vertical = 9.dp),
                        )
                    }
                }
            }
        },
        bottom = {
            when (val o = offer) {
                is OutlineOffer.Found -> if (mode != AreaMode.Outline) {
                    // Offered only while another mode is active, so the button disappears once the
                    // outline is in use.
                    GlassButton("Use the outline of ${o.outline.name}", onClick = {
                        mode = AreaMode.Outline
                        drawing = false
                        // Sent as a closed polygon, the same way a drawn
                        // area is.
                        input = AreaInput.Polygon(AreaShapes.close(o.outline.boundary))
                        focus = MapFocus.Fit(o.outline.boundary)
                    })
                }
                is OutlineOffer.Failed -> Line(o.message)
                // Nothing shows while the lookup is running or when the server has no outline.
                OutlineOffer.Looking, OutlineOffer.None -> {}
            }
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Returning to the circle re-sends the current radius as input; if that circle was
                // already checked, the effect skips it.
                Chip("A circle", mode == AreaMode.Circle) {
                    mode = AreaMode.Circle
                    drawing = false
                    // Back to a circle the user can see: fit to it.
                    settleCircle(pin, { radiusM = it }, { input = it }, { focus = it }, radiusM)
                }
                // Clearing input and result leaves nothing checked, so the finish button stays
                // disabled until a shape is drawn.
                Chip("Draw it", mode == AreaMode.Draw) {
                    mode = AreaMode.Draw
                    input = null
                    result = null
                    areaError = null
                    drawing = true
                }
            }
            if (mode == AreaMode.Circle) {
                // Preset sizes in words.
                FlowRow(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // A preset chip is selected only when the radius equals it exactly, so after a
                    // drag to some other value no chip is highlighted.
                    for ((word, m) in SizeWords) {
                        Chip(word, radiusM == m) {
                            settleCircle(pin, { radiusM = it }, { input = it }, { focus = it }, m)
                        }
                    }
                }
                // For a 400 m radius this reads "400 m from the pin · about 10 minutes' walk
                // across", because 800 m divided by 80 m per minute is 10.
                Line("${distanceText(radiusM)} from the pin · ${walkText(radiusM * 2)}")
            }
            val checked = result?.takeIf { it.input == input }
            val confirmed = checked?.area?.boundary
            when {
                // An error takes precedence over the checking message, and both take precedence
                // over the inside/outside line.
                areaError != null -> {
                    Line(areaError!!, color = MirageColors.pink)
                    if (mode == AreaMode.Draw) Line("Draw the area again.")
                }
                checking -> Line("Checking the area…")
                // Shown only when there is both a confirmed boundary and a known location.
                confirmed != null && here != null -> Line(
                    if (Geometry.contains(confirmed, here!!)) {
                        "You are inside. This is where you'd be seen."
                    } else {
                        "You are outside this area."
                    },
                )
            }
            GlassButton(
                buttonTitle,
                primary = true,
                loading = checking,
                enabled = !checking && canFinish(confirmed, current),
                onClick = { result?.let(onNext) },
            )
        },
    )
}

/** Preset circle sizes, in metres. */
private val SizeWords: List<Pair<String, Double>> =
    listOf("A venue" to 150.0, "A few blocks" to 400.0, "A site" to 1000.0, "A district" to 2500.0)

/** Smallest radius the handle can drag the circle to. */
private const val SmallestRadiusM = 100.0

/** Walking pace, in metres per minute. */
private const val WalkMPerMin = 80.0

/**
 * A drag handle on the circle's east edge. [position] gives its point on
 * screen; [onDrag] receives the finger's screen position.
 */
@Composable
private fun CircleHandle(
    cameraTick: Int,
    position: () -> Offset?,
    density: Float,
    onDrag: (Offset) -> Unit,
    onDragEnd: () -> Unit,
) {
    // When `position` gives null, no handle is composed at all.
    val point = position() ?: return
    // The touch box's side in pixels, used to centre the box on the point.
    val size = 44f * density
    // Where the finger is on screen during the drag, accumulated from the
    // drag's deltas.
    val finger = remember { mutableStateOf(Offset.Zero) }
    // Centres the box on the point; at density 2, a point at (200, 300) with an 88 px box gives an
    // offset of (156, 256).
    Box(
        Modifier.offset { IntOffset((point.x - size / 2).roundToInt(), (point.y - size / 2).roundToInt()) }
            .size(44.dp)
            .pointerInput(Unit) {
                // The drag starts from the handle's own screen position, and each delta is added
                // to it, so `onDrag` always gets an absolute screen point. A cancelled drag also
                // commits the radius through `onDragEnd`.
                detectDragGestures(
                    onDragStart = { finger.value = position() ?: Offset.Zero },
                    onDragEnd = onDragEnd,
                    onDragCancel = onDragEnd,
                    onDrag = { change, delta ->
                        change.consume()
                        finger.value += delta
                        onDrag(finger.value)
                    },
                )
            },
        contentAlignment = Alignment.Center,
    ) {
        // The visible dot is half the size of the 44 dp touch area around it.
        Box(
            Modifier.size(22.dp)
                .background(MirageColors.pearl, CircleShape)
                .border(3.dp, MirageColors.pink, CircleShape),
        )
    }
}

/** Sets the circle's radius, sends it for checking and fits the map to it. */
private fun settleCircle(
    pin: Coordinate,
    setRadius: (Double) -> Unit,
    setInput: (AreaInput) -> Unit,
    setFocus: (MapFocus) -> Unit,
    m: Double,
) {
    // The radius is set before the input so that the painted circle and the checked circle agree.
    setRadius(m)
    setInput(AreaInput.Circle(pin, m))
    setFocus(MapFocus.Fit(AreaShapes.circle(pin, m)))
}

/**
 * The shape this step starts from: the input of [checked] if there is one,
 * else the [current] ring, else a 300 m circle around [pin].
 */
fun startInput(
    pin: Coordinate,
    checked: CheckedArea?,
    current: List<Coordinate>?,
): AreaInput =
    when {
        checked?.input != null -> checked.input!!
        // An existing ring is edited as a polygon.
        current != null -> AreaInput.Polygon(current)
        else -> AreaInput.Circle(pin, 300.0)
    }

/**
 * Whether the confirmed [boundary] can be sent: it must exist and differ from
 * the [current] one, the one that was already out there.
 */
fun canFinish(
    boundary: List<Coordinate>?,
    current: List<Coordinate>?,
): Boolean =
    boundary != null && (current == null || boundary != current)

/** Metres rounded to ten below a kilometre, then kilometres to one decimal. */
private fun distanceText(m: Double): String =
    if (m < 1000) {
        "${(m / 10).roundToInt() * 10} m"
    } else {
        "${"%.1f".format(Locale.US, m / 1000).removeSuffix(".0")} km"
    }

/** How long it takes to walk [acrossM] metres. */
private fun walkText(acrossM: Double): String {
    // A radius of 150 m gives 300 m across, and 300 divided by 80 is 3.75, rounded to 4 minutes.
    val min = (acrossM / WalkMPerMin).roundToInt()
    return when {
        min <= 1 -> "about a minute's walk across"
        min < 60 -> "about $min minutes' walk across"
        // Here 60 to 89 minutes count as an hour. From 90 minutes on, the hours are rounded, so
        // 150 minutes becomes 3 hours.
        min < 90 -> "about an hour's walk across"
        else -> "about ${(min / 60.0).roundToInt()} hours' walk across"
    }
}

/**
 * A pill-shaped toggle: selected chips use the primary glass style and primary text colour.
 */
@Composable
fun Chip(
    title: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    Box(
        Modifier
            .mirageGlass(CircleShape, if (selected) GlassStyle.primaryButton else GlassStyle.button)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
    ) {
        Text(
            title,
            color = if (selected) MirageColors.primaryButtonText else MirageColors.textPrimary,
            style = MirageType.bodyMedium,
        )
    }
}

@Composable
fun Line(
    text: String,
    color: Color = MirageColors.textSecondary,
) {
    // Secondary-coloured detail text unless a colour is given, as for error lines.
    Text(text, color = color, style = MirageType.detail)
}
