/*
 * Reports false to the callback once the effect is disposed.
 */
package com.prirator.mirage.ui.schedule

import androidx.compose.runtime.DisposableEffectResult

class PushedChangeDisposable(
    private val onPushedChange: (Boolean) -> Unit,
) : DisposableEffectResult {
    override fun dispose() = onPushedChange(false)
}
