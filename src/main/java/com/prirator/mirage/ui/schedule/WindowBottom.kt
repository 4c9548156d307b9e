/*
 * Popup placement computed from the window and popup sizes alone.
 */
package com.prirator.mirage.ui.schedule

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

/** Centers its popup horizontally, anchored to the bottom edge of the window. */
internal object WindowBottom : PopupPositionProvider {
    /**
     * Example: a 1080x2400 window and a 400x200 popup give x = 340, y = 2200; integer division
     * drops an odd pixel, and a popup wider than the window gets a negative x.
     */
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ) = IntOffset(
        (windowSize.width - popupContentSize.width) / 2,
        windowSize.height - popupContentSize.height,
    )
}
