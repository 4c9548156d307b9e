/*
 * Returned from a DisposableEffect block, so Compose calls the stored callback with false when the
 * effect is disposed or its keys change.
 */
package com.prirator.mirage.ui.map

import androidx.compose.runtime.DisposableEffectResult

/**
 * Reports the pushed state as off when the effect leaves composition.
 */
class PushedChangeDisposable(
    private val onPushedChange: (Boolean) -> Unit
) : DisposableEffectResult {
    override fun dispose() {
        onPushedChange(false)
    }
}
