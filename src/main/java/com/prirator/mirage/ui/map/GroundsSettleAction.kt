/*
 * Reads the grounds rect only when execute runs and suspends until camera.settle returns, as
 * GroundsSettler does.
 */
package com.prirator.mirage.ui.map

import androidx.compose.runtime.State

/** Settles the camera against the current grounds rect. */
internal class GroundsSettleAction(
    private val camera: MapCamera,
    private val currentGroundsRect: State<MapRect>,
) {
    suspend fun execute() {
        camera.settle(currentGroundsRect.value)
    }
}
