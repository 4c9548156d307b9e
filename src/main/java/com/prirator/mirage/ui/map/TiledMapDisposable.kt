/*
 * Holds the MutableState itself rather than its value, so an image swapped in after the effect
 * started is the one closed; a null value closes nothing.
 */
package com.prirator.mirage.ui.map

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/**
 * Closes the tiled map image when the composition disposes this effect. Reads the *current* held value,
 * not the creation-time one.
 */
class TiledMapDisposable(
    private val tiledMapDelegate: MutableState<TiledMapImage?>
) : DisposableEffectResult {
    override fun dispose() {
        tiledMapDelegate.value?.close()
    }
}
