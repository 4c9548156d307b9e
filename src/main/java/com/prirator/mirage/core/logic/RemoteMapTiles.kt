package com.prirator.mirage.core.logic

import com.prirator.mirage.core.model.MapTileLevel
import com.prirator.mirage.core.model.MapTilesInfo
import java.io.File
import kotlin.comparisons.compareBy
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt

object RemoteMapTiles {
    /** The "tiles."-prefixed path segment of the template, or null. Rejects path separators,
     * ".." and whitespace (path-traversal guard). */
    fun tilesetId(urlTemplate: String): String? {
        val withoutQuery = urlTemplate.substringBefore('?').substringBefore('#')
        // Path = everything after the first '/' following "://"; without a scheme the whole string.
        val scheme = withoutQuery.indexOf("://")
        val path = if (scheme >= 0) {
            val slash = withoutQuery.indexOf('/', scheme + 3)
            if (slash < 0) return null
            withoutQuery.substring(slash + 1)
        } else {
            withoutQuery.trimStart(*charArrayOf())
        }
        val segments = path.split(*charArrayOf()).filter { it.isNotEmpty() }
        val markerIndex = segments.indexOf("")
        // Prefer the segment right before the marker, else the last "tiles." segment.
        val candidate = (if (markerIndex > 0 && segments[markerIndex - 1].startsWith("tiles.")) {
            segments[markerIndex - 1]
        } else {
            segments.lastOrNull { it.startsWith("tiles.") }
        }) ?: return null
        if (candidate.length <= "tiles.".length) return null
        if (candidate.contains("..")) return null
        for (c in candidate) {
            if (c == '/' || c == '\\' || c.isWhitespace()) return null
        }
        return candidate
    }

    /** "<tilesetId>/<z>/<x>/<y>.jpg" */
    fun relativePath(urlTemplate: String, z: Int, x: Int, y: Int): String? =
        tilesetId(urlTemplate)?.let { "$it/$z/$x/$y.jpg" }

    fun tileUrl(urlTemplate: String, z: Int, x: Int, y: Int): String =
        urlTemplate.replace("", z.toString())
            .replace("", x.toString())
            .replace("", y.toString())

    fun tileSpanOverview(tileSize: Int, z: Int): Double = tileSize.toDouble() / 2.0.pow(z)

    fun levelForScale(devicePixelsPerOverviewPixel: Double, tiles: MapTilesInfo): MapTileLevel? {
        val topLevel = tiles.topLevel ?: return null
        if (topLevel < 1) return null
        // Reject non-finite and non-positive scales.
        val absScale = abs(devicePixelsPerOverviewPixel)
        if (!(absScale <= Double.MAX_VALUE) || devicePixelsPerOverviewPixel <= 0) return null
        val chosenZ = min(log2(devicePixelsPerOverviewPixel).roundToInt(), topLevel)
        if (chosenZ < 1) return null
        return tiles.levels.firstOrNull { it.z == chosenZ }
    }

    /** Tiles of [level] overlapping the viewport parallelogram, nearest to its centre first. */
    fun visibleTiles(tiles: MapTilesInfo, level: MapTileLevel, viewport: OverviewQuad): List<RemoteTileKey> {
        val tilesetId = tilesetId(tiles.urlTemplate) ?: return emptyList()
        // Defends against tileSize<=0 (would divide by zero via tileSpanOverview) and an
        // empty level.
        if (tiles.tileSize <= 0) return emptyList()
        if (level.x1 <= level.x0 || level.y1 <= level.y0) return emptyList()
        val span = tileSpanOverview(tiles.tileSize, level.z)
        val minX = minOf(viewport.topLeftX, viewport.topRightX, viewport.bottomRightX, viewport.bottomLeftX)
        val maxX = maxOf(viewport.topLeftX, viewport.topRightX, viewport.bottomRightX, viewport.bottomLeftX)
        val minY = minOf(viewport.topLeftY, viewport.topRightY, viewport.bottomRightY, viewport.bottomLeftY)
        val maxY = maxOf(viewport.topLeftY, viewport.topRightY, viewport.bottomRightY, viewport.bottomLeftY)
        // degenerate viewport -> no tiles
        if (maxX <= minX || maxY <= minY) return emptyList()
        val tx0 = max(level.x0, floor(minX / span).toInt())
        val tx1 = min(level.x1 - 1, ceil(maxX / span).toInt() - 1)
        val ty0 = max(level.y0, floor(minY / span).toInt())
        val ty1 = min(level.y1 - 1, ceil(maxY / span).toInt() - 1)
        if (tx0 > tx1 || ty0 > ty1) return emptyList()
        // Parallelogram edges from A = topLeft: AB towards topRight, AD towards bottomLeft
        val abx = viewport.topRightX - viewport.topLeftX
        val aby = viewport.topRightY - viewport.topLeftY
        val adx = viewport.bottomLeftX - viewport.topLeftX
        val ady = viewport.bottomLeftY - viewport.topLeftY
        val det = abx * ady - aby * adx
        if (abs(det) < 1e-12) return emptyList() // degenerate viewport -> no tiles
        // Inverse map of (P-A) onto the (AB, AD) basis: the viewport is s, t in [0, 1]
        val sPerX = ady / det
        val sPerY = -adx / det
        val tPerX = -aby / det
        val tPerY = abx / det
        val aX = viewport.topLeftX
        val aY = viewport.topLeftY
        val centerX = aX + (abx + adx) * 0.5
        val centerY = aY + (aby + ady) * 0.5
        val out = ArrayList<Pair<RemoteTileKey, Double>>()
        for (ty in ty0..ty1) {
            val y0 = ty.toDouble() * span; val y1 = (ty + 1).toDouble() * span
            val lo0 = y0 - aY; val hi0 = y1 - aY
            // Range of the y-dependent parts of s and t across this tile row
            val sMinY = if (sPerY >= 0) sPerY * lo0 else sPerY * hi0
            val sMaxY = if (sPerY >= 0) sPerY * hi0 else sPerY * lo0
            val tMinY = if (tPerY >= 0) tPerY * lo0 else tPerY * hi0
            val tMaxY = if (tPerY >= 0) tPerY * hi0 else tPerY * lo0
            val halfSpan = span * 0.5
            val cy = y0 + halfSpan
            for (tx in tx0..tx1) {
                val x0 = tx.toDouble() * span; val x1 = (tx + 1).toDouble() * span
                val lox0 = x0 - aX; val hix1 = x1 - aX
                val sMax = (if (sPerX >= 0) sPerX * hix1 else sPerX * lox0) + sMaxY
                val sMin = (if (sPerX >= 0) sPerX * lox0 else sPerX * hix1) + sMinY
                if (sMax <= 0.0 || sMin >= 1.0) continue
                val tMax = (if (tPerX >= 0) tPerX * hix1 else tPerX * lox0) + tMaxY
                val tMin = (if (tPerX >= 0) tPerX * lox0 else tPerX * hix1) + tMinY
                if (tMax <= 0.0 || tMin >= 1.0) continue
                val dy = cy - centerY
                val dx = x0 + halfSpan - centerX
                out.add(RemoteTileKey(tilesetId, level.z, tx, ty) to (dx * dx + dy * dy))
            }
        }
        // nearest-first, ties broken by y then x
        out.sortWith(compareBy({ it.second }, { it.first.y }, { it.first.x }))
        return out.map { it.first }
    }

    /** Whole-tileset coverage, one list per level with z ascending, row-major within a level. */
    fun tilesByLevelAscending(tiles: MapTilesInfo): List<List<RemoteTileKey>> {
        val tilesetId = tilesetId(tiles.urlTemplate) ?: return emptyList()
        return tiles.levels.sortedBy { it.z }.map { level ->
            (level.y0 until level.y1).flatMap { y ->
                (level.x0 until level.x1).map { x -> RemoteTileKey(tilesetId, level.z, x, y) }
            }
        }
    }

    /** Deletes tileset directories whose id is not in heldTilesetIds. Returns the deleted ids
     * and the ids whose deletion failed. */
    fun evictUnusedTilesets(tilesRoot: File, heldTilesetIds: Set<String>): TilesetEvictionResult {
        val failed = mutableListOf<String>()
        val deleted = mutableListOf<String>()
        val entries = tilesRoot.listFiles() ?: return TilesetEvictionResult(deleted, failed)
        for (e in entries) {
            if (heldTilesetIds.contains(e.name)) continue
            if (e.deleteRecursively()) deleted += e.name else failed += e.name
        }
        return TilesetEvictionResult(deleted, failed)
    }
}
