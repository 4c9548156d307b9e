/*
 * Prefetches map tiles through services.mapTiles. A null tiles value does nothing.
 */
package com.prirator.mirage

import com.prirator.mirage.core.model.MapTilesInfo

internal suspend fun prefetchTiles(services: AppServices, tiles: MapTilesInfo?) {
	tiles?.let { services.mapTiles.prefetch(it) }
}
