/*
 * Runs one background prefetch pass through injected functions, so the worker only binds them.
 */
@file:JvmName("MapTilePrefetchWorkerKt")

package com.prirator.mirage.data

import androidx.work.ListenableWorker

import com.prirator.mirage.core.model.MapTilesInfo

/** Recompute packs, refresh the prefetch policy, then prefetch the active map's tile set,
 *  repeating while the active tiles change and prefetch stays allowed. */
suspend fun runMapTilePrefetchWork(
    recomputePacks: () -> Unit,
    refreshPolicy: () -> Unit,
    activeTiles: () -> MapTilesInfo?,
    prefetchAllowed: () -> Boolean,
    prefetch: suspend (MapTilesInfo) -> Unit,
): ListenableWorker.Result {
    recomputePacks()
    refreshPolicy()
    var last: MapTilesInfo? = null
    while (true) {
        val tiles = activeTiles() ?: break
        // The loop ends once the tile set matches the one just fetched, so a pack that changes
        // during prefetch gets another pass.
        if (tiles == last || !prefetchAllowed()) break
        prefetch(tiles)
        last = tiles
    }
    return ListenableWorker.Result.success()
}
