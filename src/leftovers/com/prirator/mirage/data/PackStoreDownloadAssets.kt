/*
 * Fetches every missing asset URL concurrently in the caller's scope and waits for all of them to
 * finish.
 */
package com.prirator.mirage.data

import com.prirator.mirage.core.model.Asset

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * Fetches the given assets into the asset store, skipping any already
 * present. Returns when every write has landed; a single asset failure fails
 * the `awaitAll` and propagates to the caller.
 */
internal suspend fun PackStore.downloadAssets(scope: CoroutineScope, assets: List<Asset>): List<Unit> {
    // Duplicate URLs collapse first, so three assets over two URLs start at most two downloads.
    val urls = assets.map { it.url }.distinct()
    // Only URLs without a stored file are downloaded.
    val missing = urls.filter { assetFile(it) == null }
    // With nothing missing, the list is empty and no download runs.
    return missing
        .map { url ->
            scope.async {
                val path = assetPath(url)
                val data = api.downloadAsset(url)
                Disk.writeAtomically(path, data)
            }
        }
        .awaitAll()
}
