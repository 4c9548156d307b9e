/*
 * Returns a dispose result that clears the recenter button rect in the given chrome bounds.
 */
package com.prirator.mirage.ui.map

import androidx.compose.runtime.DisposableEffectResult

fun recenterButtonDisposable(chromeBounds: MapChromeBounds): DisposableEffectResult =
    object : DisposableEffectResult {
        override fun dispose() {
            chromeBounds.updateRecenterButton(null)
        }
    }
