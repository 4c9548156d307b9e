package com.prirator.mirage.ui.map

/** Content insets. */
data class MapInsets(val top: Double, val left: Double, val bottom: Double, val right: Double)
