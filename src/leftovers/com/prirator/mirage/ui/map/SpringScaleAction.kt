/*
 * Feeds each spring progress value into pinnedCommit, using the same shared holders as
 * GestureCommitCollector but passing an explicit scale.
 */
package com.prirator.mirage.ui.map

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.Job

/**
 * Springs the scale from `startScale` to `targetScale`, committing the pinned centre at the
 * interpolated scale on each spring progress step.
 */
internal class SpringScaleAction(
    private val camera: MapCamera,
    private val startScale: Double,
    private val targetScale: Double,
    private val currentCentrePoint: State<() -> MapPoint>,
    private val activeMotionJob: MutableState<Job?>,
    private val northTurning: MutableState<Boolean>,
    private val currentFreeBand: State<(MapSize) -> MapRect>,
) {
    suspend fun execute() {
        // The scale is interpolated linearly: from 1.0 to 3.0, progress 0.5 gives 2.0, progress 0
        // gives the start and progress 1 the target.
        camera.springProgress { progress ->
            pinnedCommit(
                camera, currentCentrePoint, activeMotionJob, northTurning, currentFreeBand,
                scale = startScale + (targetScale - startScale) * progress,
            )
        }
    }
}
