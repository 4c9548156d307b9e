/*
 * Keeps map tiles in two tiers: raw bytes as files under tilesRoot and a small in-memory set of
 * decoded tiles, serving both on-screen loads and a coarse-to-fine prefetch pass. A draw first
 * calls updateVisible, which records the visible keys and launches a load for each key not in
 * memory; that load reads the file or downloads it through fetchToDisk, decodes it, stores it and
 * bumps revision so the UI redraws and resolveForDraw picks it up. Visible and prefetch downloads
 * share one Deferred per key, and a counter of visible fetches in flight holds back prefetch
 * workers. memoryLock guards the decoded-tile state, while downloadsLock guards in-flight maps,
 * failure memos and the background-prefetch claim; eviction and reset clear all of these together.
 */
package com.prirator.mirage.data

import android.util.Log
import com.prirator.mirage.core.logic.RemoteMapTiles
import com.prirator.mirage.core.logic.RemoteTileKey
import com.prirator.mirage.core.logic.TileLru
import com.prirator.mirage.core.model.MapTilesInfo
import com.prirator.mirage.core.model.Pack
import java.io.File
import java.util.Collections
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

/**
 * On-device tile cache: bounded decoded tiles in memory, raw bytes on disk.
 * [download] and [decodeFile] supply the network and decode steps.
 *
 * [prefetchAllowed] decides whether a prefetch may make network requests. It
 * is re-checked at the per-tile fetch/wait points, not only at loop
 * boundaries.
 */
class TileCache<T : Any>(
    val tilesRoot: File,
    private val download: suspend (String) -> ByteArray,
    private val decodeFile: (File) -> T?,
    val prefetchAllowed: StateFlow<Boolean>,
    /**
     * Network-generation counter. A failed visible-tile load is remembered
     * only against the generation it was observed under; once the generation
     * changes, [updateVisible] requests that tile again.
     */
    private val networkGeneration: StateFlow<Int> = MutableStateFlow(0),
    private val backgroundPrefetch: MapTilePrefetchScheduler = NoOpMapTilePrefetchScheduler,
    private val logInfo: (String) -> Unit = { Log.i(TAG, it) },
    private val logError: (String, Throwable?) -> Unit = { m, t -> Log.e(TAG, m, t) },
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    // Guards lru and visibleKeys; only short, non-suspending work runs while it is held.
    private val memoryLock = Any()
    // Decoded tiles, built with a bound of 32; each updateVisible hands it the current visible
    // set.
    private val lru = TileLru<RemoteTileKey, T>(32)
    // Replaced on every updateVisible; a finished load decodes and stores a tile only if its key
    // is still in this set.
    private var visibleKeys: Set<RemoteTileKey> = emptySet()

    /** Increments when a decoded tile is added (UI invalidation). */
    private val _revision = MutableStateFlow(0)
    // Read-only view of _revision for observers that redraw when a decoded tile is added.
    val revision: StateFlow<Int> = _revision

    // Guards downloadsInFlight, loadsInFlight, failedVisible and enqueuedTilesetId.
    private val downloadsLock = Any()
    // One shared download per key, so a visible load and a prefetch worker asking for the same
    // tile await the same Deferred instead of downloading twice.
    private val downloadsInFlight = HashMap<RemoteTileKey, Deferred<File?>>()
    // Keys with a visible load already launched; a repeat updateVisible for the same key launches
    // nothing.
    private val loadsInFlight = HashSet<RemoteTileKey>()
    /** Visible-tile load failures, keyed by the network generation they were
     *  observed under. Only same-generation failures are skipped by
     *  [updateVisible]. */
    private val failedVisible = HashMap<RemoteTileKey, Int>()
    /** Count of visible-tile network fetches in flight; prefetch workers wait
     *  for 0 before each tile so visible tiles go first. */
    private val activeVisibleFetches = MutableStateFlow(0)
    /** Tilesets whose tile files are believed complete on disk. Entries are
     *  dropped on eviction and reset. */
    private val completedPrefetches: MutableSet<String> =
        Collections.synchronizedSet(HashSet<String>())
    // Tileset id recorded when background prefetch was enqueued; onActivePackStored and eviction
    // read it to decide whether to cancel that work.
    private var enqueuedTilesetId: String? = null

    // SupervisorJob keeps one failed load or download from cancelling its siblings; close cancels
    // everything launched here.
    private val scope = CoroutineScope(SupervisorJob() + ioDispatcher)

    fun tileFile(key: RemoteTileKey): File = File(tilesRoot, key.relativePath())

    val memoryCount: Int
        get() = synchronized(memoryLock) { lru.size }

    /** Resolve visible keys into exact and coarser-ancestor draws for one pass,
     *  with a single [memoryLock] hold per pass. Each ancestor is drawn once;
     *  coarser draws are sorted by zoom, coarsest first. */
    fun resolveForDraw(
        visible: List<RemoteTileKey>,
        coarserOut: MutableList<Pair<RemoteTileKey, T>>,
        currentOut: MutableList<Pair<RemoteTileKey, T>>,
    ) {
        // Both outputs are cleared first, so an empty visible list leaves them empty.
        coarserOut.clear()
        currentOut.clear()
        if (visible.isEmpty()) return
        synchronized(memoryLock) {
            // Allocated only once an ancestor is actually used, so a pass where every tile is
            // exact creates no set.
            var mutable: HashSet<RemoteTileKey>? = null
            for (key in visible) {
                val bitmap = lru.get(key)
                if (bitmap == null) {
                    // Walks up the parent chain and stops at the first ancestor in memory, the
                    // finest available; e.g. a missing z=5 tile with its z=4 parent absent and its
                    // z=3 grandparent present draws the z=3 tile.
                    var ancestor = key.parent()
                    while (ancestor != null) {
                        val fallback = lru.get(ancestor)
                        if (fallback != null) {
                            if (mutable == null) mutable = HashSet()
                            // add returns false for an ancestor already chosen, so four missing
                            // siblings sharing one cached parent draw it once.
                            if (mutable.add(ancestor)) coarserOut += ancestor to fallback
                            break
                        }
                        ancestor = ancestor.parent()
                    }
                } else {
                    // Exact hits are drawn in the order of the visible list.
                    currentOut += key to bitmap
                }
            }
        }
        // Coarsest first, so finer fallbacks later in the list paint over coarser ones.
        if (coarserOut.size > 1) {
            coarserOut.sortBy { it.first.z }
        }
    }

    /** LRU touch, then kick async loads for keys that still need decoding. */
    fun updateVisible(tiles: MapTilesInfo?, visible: List<RemoteTileKey>) {
        val visibleSet = if (visible.isEmpty()) emptySet() else visible.toHashSet()
        // Visibility is updated and missing keys found under one lock hold; with null tiles the
        // visible set still changes but nothing is loaded.
        val missing = synchronized(memoryLock) {
            visibleKeys = visibleSet
            lru.setVisible(visibleSet)
            if (tiles == null) emptyList() else visible.filter { !lru.contains(it) }
        }
        if (tiles == null || missing.isEmpty()) return
        // Loads are launched after the lock is released.
        for (key in missing) {
            ensureVisibleLoaded(tiles, key)
        }
    }

    private fun ensureVisibleLoaded(tiles: MapTilesInfo, key: RemoteTileKey) {
        synchronized(downloadsLock) {
            // Same-generation only: after a generation change the tile is retried.
            if (failedVisible[key] == networkGeneration.value) return
            // add returns false when this key is already loading.
            if (!loadsInFlight.add(key)) return
        }
        scope.launch {
            try {
                val file = tileFile(key)
                // A usable file skips the network and does not touch activeVisibleFetches.
                val diskPath: File? = if (isValidOnDisk(file)) {
                    file
                } else {
                    // Generation the fetch runs under; a failure is remembered against it.
                    val launchGen = networkGeneration.value
                    // Raised before the fetch so prefetch workers pause; the finally lowers it
                    // even on failure or cancellation, without which prefetch would wait forever.
                    activeVisibleFetches.update { it + 1 }
                    val fetched = try {
                        fetchToDisk(tiles, key)
                    } finally {
                        activeVisibleFetches.update { it - 1 }
                    }
                    // A null result means the download failed; the memo stops later updateVisible
                    // calls from retrying until networkGeneration moves.
                    if (fetched == null) {
                        synchronized(downloadsLock) { failedVisible[key] = launchGen }
                    }
                    fetched
                }
                if (diskPath == null) return@launch
                // A tile that scrolled away while downloading stays on disk but is not decoded.
                val stillVisible = synchronized(memoryLock) { key in visibleKeys }
                if (!stillVisible) return@launch
                val decoded = try {
                    decodeFile(diskPath)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // A corrupt or truncated tile file: log and skip this tile.
                    logError("map tiles ${key.tilesetId}: decode failed " +
                        "${key.z}/${key.x}/${key.y}: ${e.message}", e)
                    return@launch
                }
                // decodeFile's result is checked for null as well, and a null result is logged and
                // skipped.
                if (decoded == null) {
                    logError(
                        "map tiles ${key.tilesetId}: decode failed " +
                            "${key.z}/${key.x}/${key.y}",
                        null,
                    )
                    return@launch
                }
                // The tile is stored before revision is bumped, so an observer reacting to the
                // bump finds it in memory.
                synchronized(memoryLock) { lru.put(key, decoded) }
                _revision.update { it + 1 }
            } finally {
                // Always cleared, so a later updateVisible can launch the key again after any
                // outcome.
                synchronized(downloadsLock) { loadsInFlight.remove(key) }
            }
        }
    }

    /** Downloads a tile to disk, sharing one in-flight download per key.
     *  Returns null when the download failed. */
    private suspend fun fetchToDisk(tiles: MapTilesInfo, key: RemoteTileKey): File? {
        val file = tileFile(key)
        // Fast path without taking the lock.
        if (isValidOnDisk(file)) return file
        val deferred = synchronized(downloadsLock) {
            downloadsInFlight[key] ?: run {
                // Checked again under the lock, because another download may have written the file
                // since the first check; this return leaves fetchToDisk directly.
                if (isValidOnDisk(file)) return file
                // Started lazily, only when the await below runs.
                val job = scope.async(start = CoroutineStart.LAZY) {
                    try {
                        val url = RemoteMapTiles.tileUrl(tiles.urlTemplate, key.z, key.x, key.y)
                        val data = download(url)
                        // Don't commit bytes to disk once this download was cancelled.
                        ensureActive()
                        Disk.writeAtomically(file, data)
                        // Success clears any failure memo, so the tile loads normally afterwards.
                        synchronized(downloadsLock) { failedVisible.remove(key) }
                        file
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        logError(
                            "map tiles ${key.tilesetId}: failed " +
                                "${key.z}/${key.x}/${key.y}: ${e.message}",
                            e,
                        )
                        // Failures become null for callers instead of an exception.
                        null
                    } finally {
                        // Removed on success, failure and cancellation alike, so the next call for
                        // this key starts a fresh download.
                        synchronized(downloadsLock) { downloadsInFlight.remove(key) }
                    }
                }
                downloadsInFlight[key] = job
                // Also removed when the job is cancelled before it ever started.
                job.invokeOnCompletion {
                    synchronized(downloadsLock) {
                        if (downloadsInFlight[key] === job) downloadsInFlight.remove(key)
                    }
                }
                job
            }
        }
        // When the Deferred was cancelled by reset or eviction, await throws CancellationException
        // into the caller.
        return deferred.await()
    }

    // Checks every tile file of every level, with upper bounds exclusive; a level with x0=0, x1=2,
    // y0=0, y1=2 checks four files, and the first missing one returns true.
    fun hasMissingTiles(tiles: MapTilesInfo): Boolean {
        // An unparseable url template reports nothing missing.
        val tilesetId = RemoteMapTiles.tilesetId(tiles.urlTemplate) ?: return false
        // Latch: every tile of this tileset was already observed present.
        if (tilesetId in completedPrefetches) return false
        var visited = 0
        for (level in tiles.levels) {
            for (y in level.y0 until level.y1) {
                for (x in level.x0 until level.x1) {
                    visited++
                    if (!isValidOnDisk(tileFile(RemoteTileKey(tilesetId, level.z, x, y)))) {
                        return true
                    }
                }
            }
        }
        // Empty walk has no proof of presence; latching it would make the
        // enqueue gate treat the tileset as permanently complete.
        if (visited > 0) completedPrefetches += tilesetId
        return false
    }

    /** @return true if background prefetch was enqueued. */
    fun enqueueBackgroundPrefetchIfNeeded(tiles: MapTilesInfo?): Boolean {
        // Returns false for a null tiles argument, an unparseable template or a tileset with
        // nothing missing.
        if (tiles == null) return false
        val tilesetId = RemoteMapTiles.tilesetId(tiles.urlTemplate) ?: return false
        if (!hasMissingTiles(tiles)) return false
        synchronized(downloadsLock) {
            // The claim is recorded before enqueue so cancellation paths already see it.
            enqueuedTilesetId = tilesetId
        }
        backgroundPrefetch.enqueue()
        return true
    }

    /** Active pack stored. A map-less pack clears the queued claim and cancels
     *  background prefetch if a claim was held; otherwise background prefetch
     *  is enqueued for the pack's tileset when tiles are missing. */
    fun onActivePackStored(pack: Pack) {
        // A pack with no map or no tiles is treated as map-less.
        val tiles = pack.map?.tiles
        if (tiles == null) {
            // The claim is read and cleared in one lock hold, so only the first caller sees it and
            // cancels.
            val hadQueuedEngagement = synchronized(downloadsLock) {
                val hadClaim = enqueuedTilesetId != null
                enqueuedTilesetId = null
                hadClaim
            }
            if (hadQueuedEngagement) {
                backgroundPrefetch.cancel()
            }
            return
        }
        enqueueBackgroundPrefetchIfNeeded(tiles)
    }

    /**
     * Prefetch missing tiles level by level, coarse→fine. Sets the latch only
     * on a complete pass without failures (not gate-paused or zero tiles).
     */
    suspend fun prefetch(tiles: MapTilesInfo) = withContext(ioDispatcher) {
        val tilesetId = RemoteMapTiles.tilesetId(tiles.urlTemplate)
        if (tilesetId == null) {
            logError("map tiles: invalid url_template ${tiles.urlTemplate}", null)
            return@withContext
        }
        // Returns early with nothing logged when prefetch is not allowed or the tileset is already
        // latched.
        if (!prefetchAllowed.value) return@withContext
        if (tilesetId in completedPrefetches) return@withContext
        val levels = RemoteMapTiles.tilesByLevelAscending(tiles)
        val total = levels.sumOf { it.size }
        if (total == 0) return@withContext
        // Atomic because the workers update the counters concurrently on the IO dispatcher.
        val fetched = AtomicInteger(0)
        val cached = AtomicInteger(0)
        val failed = AtomicInteger(0)
        // Set inside the pass and read in the finally to choose between the done and paused log
        // lines.
        var completed = false
        // Level-synchronous, PREFETCH_CONCURRENCY workers per level: level N+1
        // starts only after every worker of level N finished. The visible-fetch
        // wait runs inside the worker loop, before each tile.
        try {
            coroutineScope {
                val pass = launch {
                    for (levelTiles in levels) {
                        if (!prefetchAllowed.value) return@launch
                        if (levelTiles.isEmpty()) continue
                        // Shared cursor: every getAndIncrement hands one worker a distinct index,
                        // so four workers over ten tiles take indices 0 through 9 between them,
                        // and each worker stops once its index reaches 10.
                        val nextIdx = AtomicInteger(0)
                        coroutineScope {
                            // A level of two tiles starts only two workers.
                            val workers = List(minOf(PREFETCH_CONCURRENCY, levelTiles.size)) {
                                launch {
                                    while (isActive && prefetchAllowed.value) {
                                        // Priority gate: any visible fetch in
                                        // flight holds back prefetch tile starts.
                                        activeVisibleFetches.first { it == 0 }
                                        if (!prefetchAllowed.value) return@launch
                                        // Taken only after the gate, so a paused worker holds no
                                        // tile index.
                                        val i = nextIdx.getAndIncrement()
                                        if (i >= levelTiles.size) return@launch
                                        val key = levelTiles[i]
                                        // Pre-cached tiles are counted without opening a
                                        // connection.
                                        if (isValidOnDisk(tileFile(key))) {
                                            // Pre-cached: counted, but no connection.
                                            cached.incrementAndGet()
                                            continue
                                        }
                                        // Re-check the gates before starting the download.
                                        activeVisibleFetches.first { it == 0 }
                                        if (!prefetchAllowed.value) return@launch
                                        // Goes through the same shared download as visible loads,
                                        // so a tile already requested on screen is not fetched
                                        // twice.
                                        if (fetchToDisk(tiles, key) != null) {
                                            fetched.incrementAndGet()
                                        } else {
                                            failed.incrementAndGet()
                                        }
                                        if (!isActive || !prefetchAllowed.value) return@launch
                                    }
                                }
                            }
                            // Gate-driven workers stop by themselves; the rest
                            // keep going until the queue empties.
                            workers.joinAll()
                        }
                        // A level finishing after prefetch was disallowed ends the pass without
                        // starting the next level.
                        if (!prefetchAllowed.value) return@launch
                    }
                    // completed stays false when permission was lost during the last level.
                    if (prefetchAllowed.value) {
                        completed = true
                        // Latch only on a clean pass, so tiles that failed
                        // are retried by a later prefetch.
                        if (failed.get() == 0) completedPrefetches += tilesetId
                    }
                }
                // Cancel the pass as soon as prefetch stops being allowed.
                val watcher = launch {
                    // Suspends until prefetchAllowed turns false, then cancels the pass, which
                    // stops workers at their next suspension point, including the visible-fetch
                    // wait.
                    prefetchAllowed.first { !it }
                    pass.cancel()
                }
                pass.join()
                // The watcher is cancelled once the pass ends; otherwise the enclosing
                // coroutineScope would not return while prefetch stays allowed.
                watcher.cancel()
            }
        } finally {
            // Counters read after the workers finished, so the line is final
            // even on cancel.
            val fetchedN = fetched.get()
            val cachedN = cached.get()
            val failedN = failed.get()
            // An unfinished pass that only found cached tiles logs nothing.
            if (completed) {
                logInfo(
                    "map tiles $tilesetId: prefetch done " +
                        "(fetched $fetchedN, cached $cachedN, failed $failedN, total $total)",
                )
            } else if (fetchedN > 0 || failedN > 0) {
                logInfo(
                    "map tiles $tilesetId: prefetch paused " +
                        "(fetched $fetchedN, cached $cachedN, failed $failedN, total $total)",
                )
            }
        }
    }

    /** Drop map disk + decoded cache for tilesets not used by [heldPacks]. */
    fun evictUnused(heldPacks: Collection<Pack>) {
        // Packs without map tiles, or with an unparseable template, add no id, so their tilesets
        // count as unused.
        evictUnusedIds(
            heldPacks.mapNotNull { pack ->
                pack.map?.tiles?.let { tiles -> RemoteMapTiles.tilesetId(tiles.urlTemplate) }
            }.toSet(),
        )
    }

    /**
     * Drop cache for tileset ids not in [heldTilesetIds], cancelling
     * background prefetch when that removed queued or running work.
     */
    fun evictUnusedIds(heldTilesetIds: Set<String>) {
        // Cancels background prefetch only when the internal eviction reports work to clear.
        if (evictUnusedIdsInternal(heldTilesetIds)) {
            backgroundPrefetch.cancel()
        }
    }

    /**
     * Clear every in-memory piece of tile state (LRU + visible set, latches,
     * failure memos, queued claim), cancel in-flight downloads, delete all
     * on-disk tilesets and cancel background prefetch.
     */
    fun reset() {
        // Failure memos remember a failure, not a tile's presence; left in
        // place they'd block re-loading tiles whose bytes are cleared below.
        val inFlight = synchronized(downloadsLock) {
            // Clears the memos and claim and takes a snapshot of the downloads under one lock
            // hold; the jobs are cancelled after it is released.
            failedVisible.clear()
            enqueuedTilesetId = null
            downloadsInFlight.values.toList()
        }
        // Cancelled outside the lock, since each download's finally takes downloadsLock to remove
        // its entry.
        for (job in inFlight) job.cancel()
        synchronized(memoryLock) {
            lru.clear()
            visibleKeys = emptySet()
        }
        // Latches are dropped so every tileset counts as missing again.
        completedPrefetches.clear()
        // An empty held set deletes every tileset; its return value is ignored because
        // cancellation below is unconditional.
        evictUnusedIdsInternal(emptySet())
        backgroundPrefetch.cancel()
    }

    /** Returns true if background prefetch coordination should be cleared (queued claim or enqueued work). */
    private fun evictUnusedIdsInternal(heldTilesetIds: Set<String>): Boolean {
        // Downloads for dropped tilesets are taken as a snapshot under the lock and cancelled
        // after it is released.
        val fetchesToCancel = synchronized(downloadsLock) {
            downloadsInFlight.entries
                .filter { (key, _) -> key.tilesetId !in heldTilesetIds }
                .map { it.value }
        }
        for (job in fetchesToCancel) {
            job.cancel()
        }
        synchronized(memoryLock) {
            // Decoded tiles of dropped tilesets leave memory, so resolveForDraw stops drawing
            // them.
            lru.removeAll { it.tilesetId !in heldTilesetIds }
        }
        // Iterating a synchronized set needs its own monitor held, since removeAll with a
        // predicate walks it with an iterator.
        synchronized(completedPrefetches) {
            completedPrefetches.removeAll { it !in heldTilesetIds }
        }
        // Deleted and failed directories are reported per tileset id and only logged.
        val result = RemoteMapTiles.evictUnusedTilesets(tilesRoot, heldTilesetIds)
        for (id in result.deleted) {
            logInfo("map tiles $id: evicted")
        }
        for (id in result.failed) {
            logError("map tiles $id: failed to delete evicted tileset directory", null)
        }
        // Clear the queued claim when its tileset was dropped. Without a claim,
        // report work to cancel whenever downloads were cancelled or tilesets
        // were deleted.
        synchronized(downloadsLock) {
            val queued = enqueuedTilesetId
            // E.g. a claim on "a" with held {"b"} clears the claim and returns true; a claim on
            // "b" returns false even if downloads were cancelled; with no claim, any deletion or
            // cancelled download returns true.
            return when {
                queued != null && queued !in heldTilesetIds -> {
                    enqueuedTilesetId = null
                    true
                }
                queued != null -> false
                result.deleted.isNotEmpty() || fetchesToCancel.isNotEmpty() -> true
                else -> false
            }
        }
    }

    fun close() {
        // Cancels every load and download launched on this cache's scope.
        scope.cancel()
    }

    // A zero-length file counts as missing, so it is downloaded again.
    private fun isValidOnDisk(file: File) = file.isFile && file.length() > 0

    companion object {
        /**
         * Tag used by the default info and error loggers.
         */
        private const val TAG = "MapTileStore"
        /** Concurrent tile fetches per zoom level during prefetch. */
        private const val PREFETCH_CONCURRENCY = 4
    }
}
