/*
 * Adapts the upstream pair into the visible-map triple. It keeps the scale and size, drops the
 * other components, and reads the camera's current visible rect and quad at emission time. The
 * result is then forwarded downstream.
 */
package com.prirator.mirage.ui.map

import com.prirator.mirage.core.logic.OverviewQuad
import kotlinx.coroutines.flow.FlowCollector

class VisibleMapCollector(
    private val collector: FlowCollector<Triple<Double, MapSize, Pair<MapRect, OverviewQuad>>>,
    private val camera: MapCamera,
) : FlowCollector<Pair<Triple<Double, *, *>, Pair<MapSize, *>>> {
    override suspend fun emit(value: Pair<Triple<Double, *, *>, Pair<MapSize, *>>) {
        val (source, sizing) = value
        val visible = Triple(source.first, sizing.first, camera.visibleMapRect() to camera.visibleMapQuad())
        this.collector.emit(visible)
    }
}
