/*
 * Returns a dispose result that clears the ended badge rect in the given chrome bounds.
 */
package com.prirator.mirage.ui.map

import androidx.compose.runtime.DisposableEffectResult

fun endedBadgeDisposable(chromeBounds: MapChromeBounds): DisposableEffectResult =
    object : DisposableEffectResult {
        override fun dispose() {
            chromeBounds.updateEndedBadge(null)
        }
    }
