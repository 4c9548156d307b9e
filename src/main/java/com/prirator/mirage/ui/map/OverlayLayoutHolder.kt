/*
 * Plain fields rather than Compose state, so writing them triggers no recomposition or redraw.
 */
package com.prirator.mirage.ui.map

import androidx.compose.ui.geometry.Offset

// Overlay layout values written during composition and read by later draws.
internal class OverlayLayoutHolder {
    var origin: Offset = Offset.Zero
    var widthDp: Double = 0.0
    var heightDp: Double = 0.0
}
