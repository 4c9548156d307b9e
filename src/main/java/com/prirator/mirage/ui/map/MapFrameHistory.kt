package com.prirator.mirage.ui.map

/**
 * Cross-frame history the Map carries from one frame to the next, held as plain mutable
 * properties.
 */
class MapFrameHistory {
    /** Last drawn frame, or null before the first one. */
    var drawnFrame: MapFrameLayout? = null

    /** The label offsets last used. */
    var labelOffsets: MapLabelPlacer.LabelOffsets = MapLabelPlacer.LabelOffsets.NONE

    /** The label rotation last used (radians); NaN until first set. */
    var labelRotation: Double = Double.NaN
}
