/*
 * Returns a dispose result that clears the filter chips rect in the given chrome bounds.
 */
package com.prirator.mirage.ui.map

import androidx.compose.runtime.DisposableEffectResult

fun filterChipsDisposable(chromeBounds: MapChromeBounds): DisposableEffectResult =
    object : DisposableEffectResult {
        override fun dispose() {
            chromeBounds.updateFilterChips(null)
        }
    }
