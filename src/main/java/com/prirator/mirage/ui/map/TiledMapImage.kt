/*
 * Keeps a large map image browsable by decoding one downsampled overview up front and then
 * region-decoding only the detail tiles a view asks for. open builds the native region decoder and
 * the overview from a file, using the system display size. Callers then call updateRegion as the
 * visible rect or zoom changes, and read tiles, which is Compose state, to redraw. The decoder is
 * shared between IO-thread decodes and close, so both go through one lock. After close,
 * updateRegion simply stops.
 */
package com.prirator.mirage.ui.map

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapRegionDecoder
import android.graphics.Rect
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.prirator.mirage.core.logic.MapTile
import com.prirator.mirage.core.logic.MapTiles
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A rasterised map held as a low-resolution overview for the whole frame plus
 * only the detailed tiles covering what is on screen.
 *
 * Each [Tile] carries its own [androidx.compose.ui.graphics.ImageBitmap], so the painter can
 * draw them by rect with no per-frame ImageBitmap conversion.
 *
 * Decoding of tiles runs on [Dispatchers.IO]. All decode and recycle access to the native
 * decoder is protected by [lock]. After [close], decodes return nothing without touching
 * the recycled decoder.
 */
class TiledMapImage private constructor(
    val sourceWidth: Int,
    val sourceHeight: Int,
    val overviewSampleSize: Int,
    val overview: ImageBitmap,
    private val tileSize: Int,
    private val regionDecoder: BitmapRegionDecoder,
) {
    class Tile(val key: MapTile, val bitmap: Bitmap) {
        val image: ImageBitmap = bitmap.asImageBitmap()
    }

    /**
     * Compose state that is only ever replaced with a new list, never mutated, so each assignment
     * notifies readers; updateRegion is its only writer.
     */
    var tiles: List<Tile> by mutableStateOf(emptyList())
        private set

    private val lock = Any()
    /**
     * Guarded by lock; once true the decoder has been recycled and must not be used.
     */
    private var closed = false

    /**
     * Drop tiles no longer wanted for [visibleSourceRect] and decode the missing ones,
     * publishing each tile as soon as it is decoded. Stops early once the image is closed.
     */
    suspend fun updateRegion(visibleSourceRect: MapRect, screenPixelsPerSourcePixel: Double) {
        // The last argument is the reciprocal of the zoom, in source pixels per screen pixel: at 2
        // screen pixels per source pixel it is 0.5.
        val wanted = MapTiles.visibleTiles(
            sourceWidth, sourceHeight, overviewSampleSize, tileSize,
            visibleSourceRect.minX, visibleSourceRect.minY,
            visibleSourceRect.maxX, visibleSourceRect.maxY, 1.0 / screenPixelsPerSourcePixel,
        )
        val wantedKeys = wanted.toHashSet()
        // Set membership uses MapTile equality, so a tile is kept only if an equal key is still
        // wanted.
        val (drop, keep) = tiles.partition { it.key !in wantedKeys }
        // Publish only when something was dropped, so an unchanged list is not re-emitted.
        if (drop.isNotEmpty()) tiles = keep
        val covered = buildSet { keep.forEach { add(it.key) } }
        for (tile in wanted) {
            if (tile in covered) continue
            // A null bitmap means the image was closed; stop decoding.
            val bitmap = withContext(Dispatchers.IO) { decode(tile) } ?: return
            // Reassigning per tile lets each one appear as soon as it is ready, and tiles is
            // reread each time so the append builds on the latest list.
            tiles = tiles + Tile(tile, bitmap)
        }
    }

    private fun decode(tile: MapTile): Bitmap? {
        val rect = Rect(tile.left, tile.top, tile.right, tile.bottom)
        val options = BitmapFactory.Options().apply {
            inSampleSize = tile.sampleSize
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        // Checking closed and decoding under the same lock means close cannot recycle the decoder
        // partway through a region decode.
        synchronized(lock) {
            if (closed) return null
            return try {
                regionDecoder.decodeRegion(rect, options)
            } catch (e: IllegalArgumentException) {
                // A rejected rect and a null result both surface as MapImageDecodeException, so
                // callers handle one failure type.
                throw failure("Map tile $rect at sample ${tile.sampleSize} failed to decode", e)
            }
                ?: throw failure("Map tile $rect at sample ${tile.sampleSize} failed to decode", null)
        }
    }

    fun close() {
        synchronized(lock) {
            if (closed) return
            closed = true
            regionDecoder.recycle()
        }
    }

    companion object {
        private const val TAG = "TiledMapImage"

        /**
         * Open [file] for tiled browsing, or null if it is not a file.
         * Throws [MapImageDecodeException] if it cannot be read as an image or fails to decode at sample.
         */
        fun open(file: File): TiledMapImage? {
            if (!file.isFile) return null
            val path = file.absolutePath
            val decoder = try {
                BitmapRegionDecoder.newInstance(path)
            } catch (e: IOException) {
                throw failure("Map image $path cannot be read as an image", e)
            }!!
            val sourceWidth = decoder.width
            val sourceHeight = decoder.height
            // The system display size, not any view's size, drives both the overview sample and
            // the tile size.
            val screen = Resources.getSystem().displayMetrics
            val overviewSample = MapTiles.overviewSampleSize(
                sourceWidth, sourceHeight, screen.widthPixels, screen.heightPixels,
            )
            val overviewBitmap = BitmapFactory.decodeFile(
                path,
                BitmapFactory.Options().apply {
                    inSampleSize = overviewSample
                    inPreferredConfig = Bitmap.Config.ARGB_8888
                },
            ) ?: run {
                // The region decoder is already open here, so it is recycled before throwing to
                // free its native memory.
                decoder.recycle()
                throw failure("Map image $path (${sourceWidth}x$sourceHeight) failed to decode at sample $overviewSample", null)
            }
            return TiledMapImage(
                sourceWidth = sourceWidth,
                sourceHeight = sourceHeight,
                overviewSampleSize = overviewSample,
                overview = overviewBitmap.asImageBitmap(),
                tileSize = MapTiles.tileSize(screen.widthPixels, screen.heightPixels),
                regionDecoder = decoder,
            )
        }

        /**
         * Logs with the cause and returns the exception, so call sites can write throw
         * failure(...).
         */
        private fun failure(message: String, cause: Throwable?): MapImageDecodeException {
            Log.e(TAG, message, cause)
            return MapImageDecodeException(message, cause)
        }
    }
}
