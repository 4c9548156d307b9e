/*
 * Velocities are fixed when the action is built, while the grounds rect is read only when execute
 * runs.
 */
package com.prirator.mirage.ui.map

import androidx.compose.runtime.State

/**
 * Flings the camera with the given release velocity against the current grounds rect.
 */
internal class FlingAction(
    private val camera: MapCamera,
    private val vxDp: Double,
    private val vyDp: Double,
    private val currentGroundsRect: State<MapRect>,
) {
    suspend fun execute() {
        camera.fling(vxDp, vyDp, currentGroundsRect.value)
    }
}
