/*
 * Suspending callable that opens the tiled map image from the file given at construction and
 * returns it.
 */
package com.prirator.mirage.ui.map

import kotlinx.coroutines.CoroutineScope
import java.io.File

private class MapAssetOpener(
    private val mapAssetFile: File,
) {
    suspend operator fun invoke(scope: CoroutineScope): TiledMapImage? {
        return TiledMapImage.open(this.mapAssetFile)
    }
}
