/*
 * Keeps tiles only when nearby and tilesOffline are both true, and returns null otherwise.
 */
package com.prirator.mirage

import com.prirator.mirage.core.model.MapTilesInfo

internal fun tilesIfBothFlags(
	nearby: Boolean,
	tiles: MapTilesInfo?,
	tilesOffline: Boolean,
): MapTilesInfo? = tiles.takeIf { nearby && tilesOffline }
