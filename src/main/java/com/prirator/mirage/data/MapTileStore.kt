/*
 * Wraps the platform-neutral TileCache with Android pieces: the files-dir location, the API
 * download call, bitmap decoding and the network monitor. Every public member forwards to the
 * cache or to the monitor, so tile state, revision counting and prefetch decisions stay in
 * TileCache. This class only binds them to the device. The scheduler defaults to the
 * WorkManager-backed one, and tests can pass another.
 */
package com.prirator.mirage.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED
import com.prirator.mirage.core.logic.RemoteTileKey
import com.prirator.mirage.core.model.MapTilesInfo
import com.prirator.mirage.core.model.Pack
import java.io.File
import kotlinx.coroutines.flow.StateFlow

/** On-device map tile store: downloads tiles through [ApiClient]
 *  ([ApiClient.downloadAsset]), keeps them under `map-tiles` in the app's files dir and
 *  delegates resolve and prefetch decisions to the shared [TileCache]; this class decodes
 *  the Android bitmap. */
class MapTileStore(
    context: Context,
    api: ApiClient,
    scheduler: MapTilePrefetchScheduler = MapTilePrefetchWorker.scheduler(context),
) {
    private val app = context.applicationContext
    /**
     * The cache gets this monitor's allowed and generation flows, so its prefetch decisions follow
     * the monitor rather than a fixed setting.
     */
    private val prefetchMonitor = AndroidPrefetchMonitor(app)
    private val cache = TileCache(
        tilesRoot = File(app.filesDir, "map-tiles"),
        download = api::downloadAsset,
        decodeFile = ::decodeTileBitmap,
        prefetchAllowed = prefetchMonitor.allowed,
        networkGeneration = prefetchMonitor.generation,
        backgroundPrefetch = scheduler,
    )

    /** Where cached tiles live. */
    val tilesRoot: File get() = cache.tilesRoot

    /** The tile cache's revision counter. */
    val revision: StateFlow<Int> get() = cache.revision

    /** Whether prefetch may run now; read by [MapTilePrefetchWorker]. */
    val prefetchAllowed: StateFlow<Boolean> get() = cache.prefetchAllowed

    /** Refresh the metering policy; delegated to [AndroidPrefetchMonitor]. */
    fun refreshPrefetchPolicy() = prefetchMonitor.refresh()

    /**
     * Results go into the caller's two lists as key and bitmap pairs, one for coarser and one for
     * current tiles, as TileCache decides.
     */
    fun resolveForDraw(
        visible: List<RemoteTileKey>,
        coarserOut: MutableList<Pair<RemoteTileKey, Bitmap>>,
        currentOut: MutableList<Pair<RemoteTileKey, Bitmap>>,
    ) {
        cache.resolveForDraw(visible, coarserOut, currentOut)
    }

    fun updateVisible(tiles: MapTilesInfo?, visible: List<RemoteTileKey>) {
        cache.updateVisible(tiles, visible)
    }

    fun enqueueBackgroundPrefetchIfNeeded(tiles: MapTilesInfo?): Boolean =
        cache.enqueueBackgroundPrefetchIfNeeded(tiles)

    fun onActivePackStored(pack: Pack) = cache.onActivePackStored(pack)

    /**
     * Suspends until the cache's prefetch ends; the prefetch worker calls this on each pass of its
     * loop.
     */
    suspend fun prefetch(tiles: MapTilesInfo) {
        cache.prefetch(tiles)
    }

    fun evictUnused(heldPacks: Collection<Pack>) = cache.evictUnused(heldPacks)

    fun reset() = cache.reset()

    /** Decodes a cached tile file into an ARGB_8888 bitmap. */
    private companion object {
        fun decodeTileBitmap(file: File): Bitmap? {
            // Asking for ARGB_8888 fixes the pixel format, and decodeFile returns null for a file
            // it cannot decode, which passes through as the result.
            val opts = BitmapFactory.Options().apply { inPreferredConfig = Bitmap.Config.ARGB_8888 }
            return BitmapFactory.decodeFile(file.absolutePath, opts)
        }
    }
}

/** Prefetch policy as a pure function: prefetch needs internet, and on a metered
 *  connection it also needs the OS data saver not to block background data
 *  (`RESTRICT_BACKGROUND_STATUS_ENABLED`). */
fun isPrefetchAllowed(
    hasInternet: Boolean,
    isMetered: Boolean,
    restrictBackgroundStatus: Int,
): Boolean = hasInternet && (
    !isMetered || restrictBackgroundStatus != RESTRICT_BACKGROUND_STATUS_ENABLED
)
