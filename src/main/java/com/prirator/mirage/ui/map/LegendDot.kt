package com.prirator.mirage.ui.map

/** A legend item paired with whether it is currently hidden. */
data class LegendDot(val item: ConstellationLegendItem, val isHidden: Boolean)
