/*
 * Defers reading the grounds rect until execute runs, then suspends on camera.settle with that
 * value.
 */
package com.prirator.mirage.ui.map

import androidx.compose.runtime.State

/** Settles the camera against the current grounds rect. */
internal class GroundsSettler(
    private val camera: MapCamera,
    private val currentGroundsRect: State<MapRect>,
) {
    suspend fun execute() {
        camera.settle(currentGroundsRect.value)
    }
}
