/*
 * Reacts to each emitted pair of bands by recomputing the camera's limits from the current grounds
 * rect and band providers. The pair's contents are never read, so it only triggers the update. A
 * camera at line fit is left alone after the limits change. A Free-mode camera is clamped to the
 * new limits unless a motion job is running.
 */
package com.prirator.mirage.ui.map

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector

internal class GestureBandCollector(
    private val camera: MapCamera,
    private val currentLineBand: State<((MapSize) -> MapRect)?>,
    private val lineFitHold: LineFitHold,
    private val currentGroundsRect: State<MapRect>,
    private val density: Float,
    private val currentFreeBand: State<(MapSize) -> MapRect>,
    private val currentLimitBand: State<(MapSize) -> MapRect>,
    private val currentTopTileLevel: State<Int?>,
    private val currentHasMapImage: State<Boolean>,
    private val activeMotionJob: MutableState<Job?>,
) : FlowCollector<Pair<MapRect, MapRect>> {
    override suspend fun emit(bands: Pair<MapRect, MapRect>) {
        if (camera.viewportWidth <= 1.0 || camera.viewportHeight <= 1.0) return
        // With no line band, atLineFit is not called and the camera never counts as fitted.
        val verifiedFit = currentLineBand.value != null && atLineFit(lineFitHold, camera)
        updateLimits(camera = camera, density = density,
            currentLineBand = currentLineBand, lastFreeBand = currentFreeBand,
            lastLimitBand = currentLimitBand, currentTopTileLevel = currentTopTileLevel,
            currentHasMapImage = currentHasMapImage, viewportWidth = camera.viewportWidth,
            viewportHeight = camera.viewportHeight, rect = currentGroundsRect.value)
        if (verifiedFit) return
        // In Free mode the scale is clamped to the new limits while keeping the map point under
        // the viewport centre in place, unless a motion job is still running.
        val job = activeMotionJob.value
        if (camera.mode == MapLocationMode.Free && (job == null || !job.isActive)) {
            // coerceIn throws if minScale exceeds maxScale; with limits 1.0 to 4.0, a scale of 5.0
            // becomes 4.0 and 2.5 stays.
            val newScale = camera.scale.coerceIn(camera.minScale, camera.maxScale)
            val centre = MapPoint(camera.viewportWidth / 2, camera.viewportHeight / 2)
            // The map point is taken at the old scale, so the point under the centre stays put
            // while the zoom changes.
            camera.setTransform(scale = newScale,
                offset = camera.solvedOffset(camera.mapPoint(centre), centre, newScale),
                rect = currentGroundsRect.value)
        }
    }
}
