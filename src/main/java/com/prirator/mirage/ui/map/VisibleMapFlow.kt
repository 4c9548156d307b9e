/*
 * Flow that derives visible-map triples from the source flow. Each collect call subscribes to the
 * source anew and wraps the downstream collector, so every source emission yields one triple.
 */
package com.prirator.mirage.ui.map

import com.prirator.mirage.core.logic.OverviewQuad
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class VisibleMapFlow(
    private val source: Flow<Pair<Triple<Double, *, *>, Pair<MapSize, *>>>,
    private val camera: MapCamera,
) : Flow<Triple<Double, MapSize, Pair<MapRect, OverviewQuad>>> {
    override suspend fun collect(collector: FlowCollector<Triple<Double, MapSize, Pair<MapRect, OverviewQuad>>>) {
        this.source.collect(VisibleMapCollector(collector, this.camera))
    }
}
