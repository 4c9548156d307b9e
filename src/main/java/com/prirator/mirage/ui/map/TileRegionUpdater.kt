/*
 * Reacts to each change of scale, viewport size and visible region. It first tells the tile store
 * which remote tiles to keep, then asks the tiled image to load the matching source region. Decode
 * failures go to the callback rather than propagating.
 */
package com.prirator.mirage.ui.map

import com.prirator.mirage.core.logic.OverviewQuad
import com.prirator.mirage.core.logic.RemoteMapTiles
import com.prirator.mirage.core.model.MapTileLevel
import com.prirator.mirage.core.model.MapTilesInfo
import com.prirator.mirage.data.MapTileStore

internal class TileRegionUpdater(
    private val density: Float,
    private val remoteTiles: MapTilesInfo?,
    private val tileStore: MapTileStore?,
    private val canvasToSrcX: Double,
    private val canvasToSrcY: Double,
    private val mapImage: TiledMapImage,
    private val onMapImageError: (MapImageDecodeException) -> Unit,
) {
    suspend operator fun invoke(visible: Triple<Double, MapSize, Pair<MapRect, OverviewQuad>>) {
        val (scale, size, view) = visible
        // Viewports of 1 unit or less and non-positive scales leave both store and image
        // untouched.
        if (size.width <= 1.0 || size.height <= 1.0 || scale <= 0.0) {
            return
        }
        val (rect, quad) = view
        // Example: density 2.0 and scale 1.5 give pixelScale 3.0.
        val pixelScale = density * scale
        val level: MapTileLevel? = if (remoteTiles != null && tileStore != null) {
            RemoteMapTiles.levelForScale(pixelScale, remoteTiles)
        } else {
            null
        }
        if (remoteTiles != null && tileStore != null && level != null) {
            tileStore.updateVisible(remoteTiles, RemoteMapTiles.visibleTiles(remoteTiles, level, quad))
        } else {
            // With no tile info or level, the store is cleared of earlier tiles.
            tileStore?.updateVisible(null, emptyList())
        }
        // Convert the visible canvas rect into source image coordinates.
        val srcRect = MapRect(
            rect.x * canvasToSrcX,
            rect.y * canvasToSrcY,
            rect.width * canvasToSrcX,
            rect.height * canvasToSrcY,
        )
        // Example: pixelScale 3.0 with canvasToSrcX 0.5 gives srcScale 6.0.
        val srcScale = pixelScale / canvasToSrcX
        try {
            mapImage.updateRegion(srcRect, srcScale)
        } catch (e: MapImageDecodeException) {
            onMapImageError(e)
        }
    }
}
