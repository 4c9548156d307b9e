/*
 * Turns each committed gesture triple into a pinnedCommit call. The triple's point, rect and size
 * are not passed on, so the camera and the shared centre, motion-job, north-turning and free-band
 * holders decide the result.
 */
package com.prirator.mirage.ui.map

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector

internal class GestureCommitCollector(
    private val camera: MapCamera,
    private val currentCentrePoint: State<() -> MapPoint>,
    private val activeMotionJob: MutableState<Job?>,
    private val northTurning: MutableState<Boolean>,
    private val currentFreeBand: State<(MapSize) -> MapRect>,
) : FlowCollector<Triple<MapPoint, MapRect, MapSize>> {
    override suspend fun emit(commit: Triple<MapPoint, MapRect, MapSize>) {
        pinnedCommit(camera, currentCentrePoint, activeMotionJob, northTurning, currentFreeBand)
    }
}
