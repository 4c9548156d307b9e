/*
 * Adapts a flow of untyped values into a flow of MapTilesInfo by wrapping each downstream
 * collector in a MapTilesInfoCollector.
 */
package com.prirator.mirage

import com.prirator.mirage.core.model.MapTilesInfo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps each value of the source flow to map-tile info. */
class MapTilesInfoFlow(private val source: Flow<Any?>) : Flow<MapTilesInfo> {
    override suspend fun collect(collector: FlowCollector<MapTilesInfo>) {
        // The flow is cold, so every collect call starts a fresh collection of the source.
        source.collect(MapTilesInfoCollector(collector))
    }
}
