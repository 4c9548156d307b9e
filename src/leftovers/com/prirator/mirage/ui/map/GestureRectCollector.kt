/*
 * Reacts to each emitted grounds rect by re-deriving the camera's limits and then keeping the view
 * consistent with them. The emitted value only triggers the work, and every step reads the rect
 * from currentGroundsRect instead. When the camera sits at line fit and the current command is
 * FitLine, that command is run again through executeCommand, which shares the command-id,
 * motion-job and north-turning holders. Otherwise a Free-mode camera with no running motion job
 * has its transform re-applied against the new rect.
 */
package com.prirator.mirage.ui.map

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector

internal class GestureRectCollector(
    private val camera: MapCamera,
    private val lineFitHold: LineFitHold,
    private val currentGroundsRect: State<MapRect>,
    private val density: Float,
    private val currentLineBand: State<((MapSize) -> MapRect)?>,
    private val currentFreeBand: State<(MapSize) -> MapRect>,
    private val currentLimitBand: State<(MapSize) -> MapRect>,
    private val currentTopTileLevel: State<Int?>,
    private val currentHasMapImage: State<Boolean>,
    private val currentCommand: State<MapCameraCommand?>,
    private val scope: CoroutineScope,
    private val lastExecutedCommandId: MutableState<String?>,
    private val currentCentrePoint: State<() -> MapPoint>,
    private val activeMotionJob: MutableState<Job?>,
    private val northTurning: MutableState<Boolean>,
) : FlowCollector<MapRect> {
    override suspend fun emit(rect: MapRect) {
        // With a width or height of 1.0 or less, no limits are updated and no command runs.
        if (camera.viewportWidth <= 1.0 || camera.viewportHeight <= 1.0) return
        // Fit is sampled before updateLimits changes the limits, so it describes the camera as it
        // was under the previous grounds.
        val verifiedFit = atLineFit(lineFitHold, camera)
        updateLimits(camera = camera, density = density,
            currentLineBand = currentLineBand, lastFreeBand = currentFreeBand,
            lastLimitBand = currentLimitBand, currentTopTileLevel = currentTopTileLevel,
            currentHasMapImage = currentHasMapImage, viewportWidth = camera.viewportWidth,
            viewportHeight = camera.viewportHeight, rect = currentGroundsRect.value)
        // At line fit, a pending FitLine command is run again against the new grounds.
        val current = currentCommand.value
        if (verifiedFit && current is MapCameraCommand.FitLine) {
            executeCommand(camera = camera, scope = scope, lineFitHold = lineFitHold,
                lastExecutedCommandId = lastExecutedCommandId, currentGroundsRect = currentGroundsRect,
                density = density,
                currentLineBand = currentLineBand, lastFreeBand = currentFreeBand,
                lastLimitBand = currentLimitBand, currentTopTileLevel = currentTopTileLevel,
                currentHasMapImage = currentHasMapImage, currentCentrePoint = currentCentrePoint,
                activeMotionJob = activeMotionJob, northTurning = northTurning, command = current)
            // Skips the Free-mode re-apply below, leaving the transform to the re-run command.
            return
        }
        // In Free mode the current transform is re-applied against the new grounds rect,
        // unless a motion job is still running.
        val job = activeMotionJob.value
        if (camera.mode == MapLocationMode.Free && (job == null || !job.isActive)) {
            camera.setTransform(camera.scale, camera.offset, currentGroundsRect.value)
        }
    }
}
