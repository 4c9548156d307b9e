/*
 * Starts a camera animation toward a target scale and offset, bounded by the grounds rect.
 */
package com.prirator.mirage.ui.map

import androidx.compose.runtime.State

/**
 * Animates [camera] to the target scale and offset within the current
 * grounds rect.
 */
suspend fun animateToTarget(
    camera: MapCamera,
    targetScale: Double,
    targetOffset: MapPoint,
    groundsRectState: State<MapRect>,
) {
    // The grounds rect is read once here, when the animation starts.
    camera.animateTo(targetScale, targetOffset, groundsRectState.value)
}
