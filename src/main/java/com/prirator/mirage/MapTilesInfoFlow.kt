/*
 * Adapts a flow of pack pairs into a flow of their MapTilesInfo by wrapping each downstream
 * collector in a TilesCollector.
 */
package com.prirator.mirage

import com.prirator.mirage.core.model.MapTilesInfo
import com.prirator.mirage.data.PackPair
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps each value of the source flow to map-tile info. */
class MapTilesInfoFlow(private val source: Flow<PackPair?>) : Flow<MapTilesInfo?> {
    override suspend fun collect(collector: FlowCollector<MapTilesInfo?>) {
        // The flow is cold, so every collect call starts a fresh collection of the source.
        source.collect(TilesCollector(collector))
    }
}
