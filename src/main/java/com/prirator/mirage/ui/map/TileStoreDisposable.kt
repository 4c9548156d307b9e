/*
 * On disposal, clears the tile store's visible set with no tile info and no tiles; does nothing
 * when the store is null.
 */
package com.prirator.mirage.ui.map

import androidx.compose.runtime.DisposableEffectResult
import com.prirator.mirage.data.MapTileStore

private class TileStoreDisposable(
    private val tileStore: MapTileStore?,
) : DisposableEffectResult {
    override fun dispose() {
        tileStore?.updateVisible(null, emptyList())
    }
}
