/*
 * Converts latitude/longitude into one canvas-point space for map overlays and picks one of two
 * modes once, in the constructor. With a map image and a MapInfo that has six affine values and a
 * positive size, points come from Geometry.pixel and the canvas is the image size. Otherwise
 * coordinates become metres around the pack center, scaled so the larger extent spans 1000 points,
 * with 80 points of padding on each side. Every other method goes through point, which switches on
 * the mode.
 */
package com.prirator.mirage.ui.map

import com.prirator.mirage.core.Geometry
import com.prirator.mirage.core.model.Coordinate
import com.prirator.mirage.core.model.MapInfo
import com.prirator.mirage.core.model.Pack
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min

/**
 * Maps lat/lon to "canvas points" (abstract units the overlays work in; there's
 * no pt/pixel split, only one canvas-point space).
 *
 * - Both `mapInfo`+image available → the deterministic affine pixel space;
 *   exact geo alignment.
 * - Otherwise → a local tangent-plane equirectangular fit framed to the
 *   pack's boundary/zones/stages/POIs (80 canvas-point padding, sized
 *   to the larger extent so aspect ratio is preserved).
 */
class MapProjection(
    pack: Pack,
    mapInfo: MapInfo?,
    hasMapImage: Boolean,
) {

    /**
     * The mode never changes after construction, and point must have a branch for every variant.
     */
    sealed interface Mode {
        data class Affine(val info: MapInfo) : Mode
        data class Equirectangular(
            val center: Coordinate,
            val cosCenterLat: Double,
            val originCanvasPoint: MapPoint,
            val pointsPerMetre: Double,
        ) : Mode
    }

    val mode: Mode
    val canvasSize: MapSize
    val hasMapImage: Boolean

    /** Affine path only: the northward axis's angle from screen +up, clockwise positive. */
    val northAngleRadians: Double

    init {
        // If any condition fails, the equirectangular fit is used and hasMapImage becomes false,
        // even when the caller passed true.
        if (hasMapImage && mapInfo != null && mapInfo.affine.size == 6 &&
            mapInfo.width > 0 && mapInfo.height > 0
        ) {
            mode = Mode.Affine(mapInfo)
            canvasSize = MapSize(mapInfo.width.toDouble(), mapInfo.height.toDouble())
            this.hasMapImage = true
            northAngleRadians = computeAffineNorthAngle(mapInfo, pack.center)
        } else {
            this.hasMapImage = false
            val center = pack.center
            // This factor shrinks longitude differences to ground distance at the center latitude.
            // At 60° it is 0.5, so one degree of longitude counts as half a degree of latitude.
            val cosCenterLat = cos(center.lat * PI / 180.0)

            // Framing fit over boundary, zones (polygon nodes + authored
            // centers), stages, POIs.
            val fitPoints = mutableListOf<Coordinate>()
            fitPoints.addAll(pack.boundary)
            for (zone in pack.zones) {
                fitPoints.addAll(zone.polygon)
                fitPoints.add(zone.center)
            }
            for (stage in pack.stages) fitPoints.add(stage.coordinate)
            for (poi in pack.pois) fitPoints.add(poi.coordinate)

            // An empty pack frames only its center, which is (0,0) metres, so the 120-metre floor
            // below sets the frame size.
            val worldPoints = fitPoints.ifEmpty { listOf(center) }.map { coordinate ->
                localMetres(coordinate, center, cosCenterLat)
            }

            val minX = worldPoints.minOfOrNull { it.x } ?: -200.0
            val maxX = worldPoints.maxOfOrNull { it.x } ?: 200.0
            val minY = worldPoints.minOfOrNull { it.y } ?: -200.0
            val maxY = worldPoints.maxOfOrNull { it.y } ?: 200.0
            // The 120-metre floor stops a single point or a straight line of points from giving a
            // zero span and an infinite scale.
            val widthMetres = max(maxX - minX, 120.0)
            val heightMetres = max(maxY - minY, 120.0)

            val availSpan = 1000.0
            // For a 500×300 metre extent, the scale is 1000/500 = 2 points per metre, and the
            // canvas is 1160 by 760 points.
            val pointsPerMetre = availSpan / max(widthMetres, heightMetres)
            val framePadPoints = 80.0
            // The origin shifts the minimum corner onto the padding, so the pack center, at (0,0)
            // metres, lands exactly at originCanvasPoint.
            val originCanvasPoint = MapPoint(
                framePadPoints - minX * pointsPerMetre,
                framePadPoints - minY * pointsPerMetre,
            )
            mode = Mode.Equirectangular(center, cosCenterLat, originCanvasPoint, pointsPerMetre)
            canvasSize = MapSize(
                widthMetres * pointsPerMetre + framePadPoints * 2,
                heightMetres * pointsPerMetre + framePadPoints * 2,
            )
            // North is always straight up here, because localMetres negates latitude on a y-down
            // canvas.
            northAngleRadians = 0.0
        }
    }

    /** lat/lon -> canvas point in this projection's own space. */
    fun point(coordinate: Coordinate): MapPoint {
        return when (val m = mode) {
            is Mode.Affine -> {
                val (x, y) = Geometry.pixel(m.info, coordinate)
                MapPoint(x, y)
            }
            is Mode.Equirectangular -> {
                val local = localMetres(coordinate, m.center, m.cosCenterLat)
                MapPoint(
                    m.originCanvasPoint.x + local.x * m.pointsPerMetre,
                    m.originCanvasPoint.y + local.y * m.pointsPerMetre,
                )
            }
        }
    }

    /** lat/lon -> a point normalized to [0,1]x[0,1], for drawing relative to a backdrop rect. */
    fun unitPoint(coordinate: Coordinate): MapPoint {
        val p = point(coordinate)
        // A zero or negative size divides by 1 instead, so the result is never infinite or NaN.
        val w = if (canvasSize.width > 0) canvasSize.width else 1.0
        val h = if (canvasSize.height > 0) canvasSize.height else 1.0
        return MapPoint(p.x / w, p.y / h)
    }

    /** Canvas-point bounding rect for a list of coordinates, or null if empty. */
    fun boundingRect(coordinates: List<Coordinate>): MapRect? {
        if (coordinates.isEmpty()) return null
        val first = point(coordinates[0])
        var minX = first.x
        var maxX = first.x
        var minY = first.y
        var maxY = first.y
        // Starting from the first point avoids sentinel values, so a single coordinate gives a
        // zero-size rect at that point.
        for (i in 1 until coordinates.size) {
            val p = point(coordinates[i])
            minX = min(minX, p.x)
            maxX = max(maxX, p.x)
            minY = min(minY, p.y)
            maxY = max(maxY, p.y)
        }
        return MapRect(minX, minY, maxX - minX, maxY - minY)
    }

    companion object {
        /**
         * This uses a flat small-area approximation around the center, so accuracy drops with
         * distance from it. y is negated so that north gets smaller y values.
         */
        internal fun localMetres(coordinate: Coordinate, center: Coordinate, cosLat: Double): MapPoint {
            val dLon = (coordinate.lon - center.lon) * PI / 180.0
            val dLat = (coordinate.lat - center.lat) * PI / 180.0
            // Mean Earth radius in metres.
            return MapPoint(
                dLon * cosLat * 6_371_008.8,
                -dLat * 6_371_008.8,
            )
        }

        private fun computeAffineNorthAngle(mapInfo: MapInfo, center: Coordinate): Double {
            // The step is about 111 metres north. If the image is rotated so north points right,
            // the north pixel moves +x with no y change, and atan2 gives π/2.
            val stepDegrees = 0.001
            val pxHere = Geometry.pixel(mapInfo, center)
            val pxNorth = Geometry.pixel(mapInfo, Coordinate(center.lat + stepDegrees, center.lon))
            // Screen +y is down, so "up on screen" is the negative screen-y axis.
            return atan2(pxNorth.first - pxHere.first, -(pxNorth.second - pxHere.second))
        }
    }
}
