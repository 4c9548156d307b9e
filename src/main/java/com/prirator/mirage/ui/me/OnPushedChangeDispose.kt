/*
 * Cleanup result for a DisposableEffect that reports false to the pushed-change callback when the
 * effect leaves composition or restarts.
 */
package com.prirator.mirage.ui.me

import androidx.compose.runtime.DisposableEffectResult

class OnPushedChangeDispose(
    private val onPushedChange: (Boolean) -> Unit,
) : DisposableEffectResult {

    override fun dispose() {
        onPushedChange(false)
    }
}
