package com.prirator.mirage.ui.events.owner

import com.prirator.mirage.core.model.Coordinate

// An on-image point (x, y) with its world coordinate, if one is set.
data class SpotPair(val x: Double, val y: Double, val at: Coordinate? = null)
