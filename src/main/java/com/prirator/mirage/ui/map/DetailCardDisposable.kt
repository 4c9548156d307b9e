/*
 * Returns a dispose result that clears the detail card rect in the given chrome bounds.
 */
package com.prirator.mirage.ui.map

import androidx.compose.runtime.DisposableEffectResult

fun detailCardDisposable(chromeBounds: MapChromeBounds): DisposableEffectResult =
    object : DisposableEffectResult {
        override fun dispose() {
            chromeBounds.updateDetailCard(null)
        }
    }
