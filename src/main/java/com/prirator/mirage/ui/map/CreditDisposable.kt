/*
 * Returns a dispose result that clears the credit rect in the given chrome bounds.
 */
package com.prirator.mirage.ui.map

import androidx.compose.runtime.DisposableEffectResult

fun creditDisposable(chromeBounds: MapChromeBounds): DisposableEffectResult =
    object : DisposableEffectResult {
        override fun dispose() {
            chromeBounds.updateCredit(null)
        }
    }
