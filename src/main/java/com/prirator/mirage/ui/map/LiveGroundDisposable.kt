/*
 * The liveGround flag is captured at construction, so disposal acts on the value from when the
 * effect ran, not a later one, and skips the service entirely when it was false.
 */
package com.prirator.mirage.ui.map

import androidx.compose.runtime.DisposableEffectResult

import com.prirator.mirage.AppServices

/**
 * On disposal, tells the location service that the own screen is no longer shown, but only when the
 * live-ground mode is active.
 */
class LiveGroundDisposable(
    private val liveGround: Boolean,
    private val services: AppServices
) : DisposableEffectResult {
    override fun dispose() {
        if (liveGround) services.location.ownScreenShown(false)
    }
}
