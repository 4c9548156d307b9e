/*
 * Shows a MapLibre map inside Compose, recolors its base layers, and draws several overlays from
 * GeoJSON sources: a dimmed region outside a polygon, that polygon's outline, colored pins and an
 * own-location dot. The MapView is built once and receives the host lifecycle. When a style
 * finishes loading, the style object becomes Compose state, and that reruns the effects that fill
 * the sources and move the camera. Taps are checked against the pin layer first and otherwise
 * reported as a coordinate. In drawing mode, a canvas turns a freehand drag into coordinates
 * through the state handle, and a load failure offers a retry that reloads the style.
 */
package com.prirator.mirage.ui.events.map

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.prirator.mirage.core.logic.AreaShapes
import com.prirator.mirage.core.model.Coordinate
import com.prirator.mirage.ui.components.GlassButton
import com.prirator.mirage.ui.components.GlassCard
import com.prirator.mirage.ui.theme.MirageColors
import com.prirator.mirage.ui.theme.MirageType
import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapLibreMapOptions
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.FillLayer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.LineString
import org.maplibre.geojson.Point
import org.maplibre.geojson.Polygon

/**
 * Remote style applied by loadStyle on the first load and on every retry; applyDusk looks up
 * layers of this style by id.
 */
private const val STYLE_URL = "https://tiles.openfreemap.org/styles/liberty"

/**
 * Ids shared by addOverlayLayers, which creates the sources and layers, and by the effects that
 * fill them, so a change here affects both ends.
 */
private const val AREA_SOURCE = "mirage-area"
private const val PIN_SOURCE = "mirage-pins"
private const val OWN_SOURCE = "mirage-own"
private const val PIN_LAYER = "mirage-pins"
/**
 * Feature property keys: PIN_ID is read back from tapped pins, PIN_COLOR sets each pin circle's
 * color, and KIND splits the area source into its fill feature and its outline feature.
 */
private const val PIN_ID = "id"
private const val PIN_COLOR = "color"
private const val KIND = "kind"

private val DIM = MirageColors.violet
private val EDGE = MirageColors.pink

/** Remembers the handle that [RealWorldMap] drives the map through. */
@Composable
fun rememberRealWorldMapState(): RealWorldMapState = remember { RealWorldMapState() }

/**
 * A real-world map: MapLibre vector tiles restyled to a dusk palette.
 * Everything outside the area is dimmed. On failure it offers a retry.
 */
@Composable
fun RealWorldMap(
    modifier: Modifier = Modifier,
    state: RealWorldMapState = rememberRealWorldMapState(),
    focus: MapFocus? = null,
    area: List<Coordinate>? = null,
    ownLocation: Coordinate? = null,
    pins: List<MapPin> = emptyList(),
    onTap: ((Coordinate) -> Unit)? = null,
    onPinTap: ((String) -> Unit)? = null,
    onLongPress: ((Coordinate) -> Unit)? = null,
    drawing: Boolean = false,
    onDrawn: ((List<Coordinate>) -> Unit)? = null,
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Callbacks are read through updated state, so the listeners registered once on the map and
    // the gesture detector always call the latest lambdas without being rebuilt.
    val onTapNow = rememberUpdatedState(onTap)
    val onPinTapNow = rememberUpdatedState(onPinTap)
    val onLongPressNow = rememberUpdatedState(onLongPress)
    val onDrawnNow = rememberUpdatedState(onDrawn)

    // Null until a style has loaded; the effects below are keyed on it, so they run again once the
    // overlay sources exist.
    var style by remember { mutableStateOf<Style?>(null) }
    var failed by remember { mutableStateOf(false) }
    // Set when a finished drag yields fewer than three points, and cleared when the next drag
    // starts.
    var tooShort by remember { mutableStateOf(false) }

    // Built once per composition and created with no saved state; it is destroyed only in
    // onDispose below.
    val mapView = remember {
        MapLibre.getInstance(context)
        val view = MapView(
            context,
            MapLibreMapOptions.createFromAttributes(context).textureMode(true),
        )
        view.onCreate(null)
        view.addOnDidFailLoadingMapListener { failed = true }
        view.getMapAsync { map ->
            map.uiSettings.isRotateGesturesEnabled = false
            map.uiSettings.isTiltGesturesEnabled = false
            // Increments cameraTick on the state handle on every camera move.
            map.addOnCameraMoveListener { state.cameraTick++ }
            // Only the pin layer is queried at the tap point, so a tap on the own-location dot
            // falls through to onTap; returning true consumes the click.
            map.addOnMapClickListener { latLng ->
                val hit = map.queryRenderedFeatures(map.projection.toScreenLocation(latLng), PIN_LAYER)
                val pinId = hit.firstNotNullOfOrNull { it.getStringProperty(PIN_ID) }
                if (pinId != null) onPinTapNow.value?.invoke(pinId)
                else onTapNow.value?.invoke(Coordinate(latLng.latitude, latLng.longitude))
                true
            }
            map.addOnMapLongClickListener { latLng ->
                onLongPressNow.value?.invoke(Coordinate(latLng.latitude, latLng.longitude))
                onLongPressNow.value != null
            }
            // state.map stays unset until this style finishes loading, so the camera effect does
            // nothing before then.
            loadStyle(map, state, { style = it }, { failed = it })
        }
        view
    }

    // Forward the host lifecycle to the map view.
    DisposableEffect(lifecycle, mapView) {
        // Starts at CREATED because onCreate was already called when the view was built.
        var current = Lifecycle.State.CREATED
        val observer = LifecycleEventObserver { _, event ->
            val next = if (event == Lifecycle.Event.ON_DESTROY) Lifecycle.State.CREATED else event.targetState
            moveTo(current, next, mapView)
            current = next
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            // Takes the view down through pause and stop before destroying it, and clears
            // state.map so later camera calls see no map.
            moveTo(current, Lifecycle.State.CREATED, mapView)
            state.map = null
            mapView.onDestroy()
        }
    }

    // Push data into the overlay sources whenever it changes.
    LaunchedEffect(style, area) { style?.getSourceAs<GeoJsonSource>(AREA_SOURCE)?.setGeoJson(areaFeatures(area)) }
    // A null ownLocation gives an empty collection, which removes the dot.
    LaunchedEffect(style, ownLocation) {
        style?.getSourceAs<GeoJsonSource>(OWN_SOURCE)?.setGeoJson(
            FeatureCollection.fromFeatures(listOfNotNull(ownLocation?.let { Feature.fromGeometry(it.point()) })),
        )
    }
    // Each pin becomes a point feature that carries its id, for tap lookup, and its color as hex,
    // for the circle layer.
    LaunchedEffect(style, pins) {
        style?.getSourceAs<GeoJsonSource>(PIN_SOURCE)?.setGeoJson(
            FeatureCollection.fromFeatures(pins.map { pin ->
                Feature.fromGeometry(pin.at.point()).apply {
                    addStringProperty(PIN_ID, pin.id)
                    addStringProperty(PIN_COLOR, pin.color.hex())
                }
            }),
        )
    }

    // Move the camera when the style is ready or the focus changes.
    LaunchedEffect(style, focus) {
        // Returns early until loadStyle has set the map; the style key reruns this effect once it
        // is set.
        val map = state.map ?: return@LaunchedEffect
        when (val f = focus) {
            is MapFocus.On -> map.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(f.point.lat, f.point.lon), f.zoom))
            is MapFocus.Fit -> {
                // A single point has no extent to fit, so the camera only recenters and keeps its
                // zoom; an empty list moves nothing.
                if (f.points.size == 1) {
                    map.animateCamera(CameraUpdateFactory.newLatLng(LatLng(f.points[0].lat, f.points[0].lon)))
                } else if (f.points.size > 1) {
                    val bounds = LatLngBounds.Builder()
                        .includes(f.points.map { LatLng(it.lat, it.lon) })
                        .build()
                    // Padding is given in dp and converted to pixels with the current density.
                    map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, with(density) { f.padding.roundToPx() }))
                }
            }
            null -> Unit
        }
    }

    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // The factory returns the remembered view, so recomposition never creates a second map.
        AndroidView(factory = { mapView }, modifier = Modifier.fillMaxSize())

        if (drawing) {
            // Freehand path drawn over the map.
            val stroke = remember { mutableStateListOf<Offset>() }
            Canvas(
                modifier = Modifier
                    .fillMaxSize()
                    .pointerInput(Unit) {
                        // Keyed on Unit, so the detector never restarts. Each drag restarts the
                        // stroke. At the end, offsets go through state.toCoordinate and any it
                        // cannot map are dropped. If AreaShapes.drawn returns at least three
                        // points, onDrawn is called; otherwise the hint below is shown.
                        detectDragGestures(
                            onDragStart = {
                                tooShort = false
                                stroke.clear()
                                stroke.add(it)
                            },
                            onDrag = { change, _ -> stroke.add(change.position) },
                            onDragEnd = {
                                val coords = stroke.mapNotNull { state.toCoordinate(it) }
                                val drawn = AreaShapes.drawn(coords)
                                stroke.clear()
                                if (drawn.size >= 3) onDrawnNow.value?.invoke(drawn) else tooShort = true
                            },
                            onDragCancel = { stroke.clear() },
                        )
                    },
            ) {
                // One point cannot form a line, so nothing is drawn until the stroke has two
                // points.
                if (stroke.size > 1) {
                    val path = Path().apply {
                        moveTo(stroke[0].x, stroke[0].y)
                        for (i in 1 until stroke.size) lineTo(stroke[i].x, stroke[i].y)
                    }
                    // Width is 3dp converted to pixels, with round caps and joins between the many
                    // drag points.
                    drawPath(path, color = EDGE, style = Stroke(width = 3.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
                }
            }
            // Stays visible until the next drag begins.
            if (tooShort) {
                GlassCard(Modifier.align(Alignment.BottomCenter).padding(20.dp), padding = 14.dp) {
                    Text(
                        "Trace a wider loop around your real swimming area.",
                        color = MirageColors.textSecondary,
                        style = MirageType.caption,
                    )
                }
            }
        }

        if (failed) {
            Column(
                modifier = Modifier.align(Alignment.Center).padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("The map could not load.", color = MirageColors.textPrimary, style = MirageType.body)
                // Retry goes through loadStyle, which clears failed first and then reloads the
                // style.
                GlassButton(
                    "Try again",
                    onClick = {
                        mapView.getMapAsync { loadStyle(it, state, { s -> style = s }, { f -> failed = f }) }
                    },
                )
            }
        }
    }
}

/**
 * Fires only the callbacks for thresholds crossed between the two states, always starting before
 * resuming and pausing before stopping. For example, CREATED to RESUMED calls onStart then
 * onResume, RESUMED to CREATED calls onPause then onStop, and equal states call nothing.
 */
private fun moveTo(current: Lifecycle.State, element: Lifecycle.State, view: MapView) {
    if (element.isAtLeast(Lifecycle.State.STARTED) && !current.isAtLeast(Lifecycle.State.STARTED)) view.onStart()
    if (element.isAtLeast(Lifecycle.State.RESUMED) && !current.isAtLeast(Lifecycle.State.RESUMED)) view.onResume()
    if (!element.isAtLeast(Lifecycle.State.RESUMED) && current.isAtLeast(Lifecycle.State.RESUMED)) view.onPause()
    if (!element.isAtLeast(Lifecycle.State.STARTED) && current.isAtLeast(Lifecycle.State.STARTED)) view.onStop()
}

private fun loadStyle(
    map: MapLibreMap,
    state: RealWorldMapState,
    onStyle: (Style) -> Unit,
    onFail: (Boolean) -> Unit,
) {
    // Clears any earlier failure before each attempt, which hides the error panel while loading.
    onFail(false)
    map.setStyle(Style.Builder().fromUri(STYLE_URL)) { loaded ->
        applyDusk(loaded)
        addOverlayLayers(loaded)
        state.map = map
        onStyle(loaded)
    }
}

/** Re-skin the vector style to the dusk palette, layer by layer. */
private fun applyDusk(style: Style) {
    // A missing layer id returns null and is skipped, so a style without that layer is left
    // unchanged.
    style.getLayer("background")?.setProperties(PropertyFactory.backgroundColor("#1B0B2E"))
    style.getLayer("water")?.setProperties(PropertyFactory.fillColor("#0E2A3F"))
    style.getLayer("building")?.setProperties(PropertyFactory.fillColor("#3A2250"))
    listOf("park", "landcover_wood", "landcover_grass", "landuse_pitch", "landuse_cemetery").forEach { id ->
        style.getLayer(id)?.setProperties(PropertyFactory.fillColor("#22301F"))
    }
    listOf(
        "landuse_residential", "landuse_hospital", "landuse_school", "landuse_track",
        "landcover_sand", "landcover_wetland", "landcover_ice", "aeroway_fill",
    ).forEach { id ->
        style.getLayer(id)?.setProperties(PropertyFactory.fillColor("#2A1A3C"))
    }
}

/**
 * Sources start empty, and the effects in RealWorldMap fill them once the style is published.
 * Layers are added in this order, so the pins and the own-location dot draw above the dim fill and
 * the edge.
 */
private fun addOverlayLayers(style: Style) {
    style.addSource(GeoJsonSource(AREA_SOURCE))
    style.addSource(GeoJsonSource(OWN_SOURCE))
    style.addSource(GeoJsonSource(PIN_SOURCE))

    // Dim everything outside the playable area, then trace its edge.
    style.addLayer(
        FillLayer("mirage-outside", AREA_SOURCE)
            .withFilter(Expression.eq(Expression.get(KIND), "outside"))
            .withProperties(
                PropertyFactory.fillColor(DIM.hex()),
                PropertyFactory.fillOpacity(0.55f),
            ),
    )
    style.addLayer(
        LineLayer("mirage-edge", AREA_SOURCE)
            .withFilter(Expression.eq(Expression.get(KIND), "edge"))
            .withProperties(
                PropertyFactory.lineColor(EDGE.hex()),
                PropertyFactory.lineWidth(3f),
                PropertyFactory.lineJoin("round"),
            ),
    )

    // Each pin's color is read from its color property, while the own-location dot uses one fixed
    // color.
    style.addLayer(pinLayer(PIN_LAYER, PIN_SOURCE, Expression.get(PIN_COLOR), 8f))
    style.addLayer(pinLayer("mirage-own", OWN_SOURCE, Expression.literal(MirageColors.aqua.hex()), 7f))
}

private fun pinLayer(id: String, source: String, color: Expression, radius: Float) =
    CircleLayer(id, source).withProperties(
        PropertyFactory.circleColor(color),
        PropertyFactory.circleRadius(radius),
        PropertyFactory.circleStrokeColor(MirageColors.pearl.hex()),
        PropertyFactory.circleStrokeWidth(2f),
    )

/** A world ring with the playable area punched out, plus its boundary line. */
private fun areaFeatures(area: List<Coordinate>?): FeatureCollection {
    // Fewer than three points cannot enclose anything, so an empty collection is returned; this
    // also clears an earlier overlay.
    if (area == null || area.size < 3) return FeatureCollection.fromFeatures(emptyList())
    val ring = area.map { it.point() }
    // Repeats the first point to close the ring: points A, B, C become A, B, C, A, which serve as
    // both the polygon hole and the outline.
    val ring2 = ring + ring.first()
    val world = listOf(
        -180.0 to -85.0, 180.0 to -85.0, 180.0 to 85.0, -180.0 to 85.0, -180.0 to -85.0,
    ).map { Point.fromLngLat(it.first, it.second) }
    // The world rectangle is the outer ring and the area is an inner ring, so the fill covers
    // everything except the area.
    val outside = Feature.fromGeometry(Polygon.fromLngLats(listOf(world, ring2)))
        .apply { addStringProperty(KIND, "outside") }
    val edge = Feature.fromGeometry(LineString.fromLngLats(ring2))
        .apply { addStringProperty(KIND, "edge") }
    return FeatureCollection.fromFeatures(listOf(outside, edge))
}

/**
 * GeoJSON points take longitude first.
 */
private fun Coordinate.point(): Point = Point.fromLngLat(lon, lat)

/**
 * Masks off alpha and pads to six hex digits, so any transparency in the color is lost; opaque red
 * 0xFFFF0000 gives #FF0000.
 */
private fun Color.hex(): String = String.format("#%06X", 0xFFFFFF and toArgb())
