/*
 * Disposal result that reports the card as closed by invoking the callback with false.
 */
package com.prirator.mirage.ui.map

import androidx.compose.runtime.DisposableEffectResult

private class OpenCardDisposable(
    private val onCardOpenChange: (Boolean) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        this.onCardOpenChange.invoke(false)
    }
}
