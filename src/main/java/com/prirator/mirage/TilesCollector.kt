/*
 * Sends each pack pair's map tiles info downstream, and sends null when the pair, its pack or its
 * map is null.
 */
package com.prirator.mirage

import com.prirator.mirage.core.model.MapTilesInfo
import com.prirator.mirage.data.PackPair

import kotlinx.coroutines.flow.FlowCollector

internal class TilesCollector(private val downstream: FlowCollector<MapTilesInfo?>) : FlowCollector<PackPair?> {
	override suspend fun emit(value: PackPair?) = downstream.emit(value?.pack?.map?.tiles)
}
