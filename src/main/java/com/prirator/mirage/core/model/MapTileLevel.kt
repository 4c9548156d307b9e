/*
 * Serializable value pairing z with two corner coordinates, (x0, y0) and (x1, y1).
 */
package com.prirator.mirage.core.model

import kotlinx.serialization.Serializable

@Serializable
data class MapTileLevel(val z: Int, val x0: Int, val y0: Int, val x1: Int, val y1: Int)
