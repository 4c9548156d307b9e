/*
 * Lays out one child alone, or three children either in a single row when their natural widths fit
 * or with the first stacked above the third. The top-left corner is always the first child's
 * origin.
 */
package com.prirator.mirage.ui.friends

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import kotlin.math.max

/**
 * The "name, place, coordinates" line: all three side by side at their natural width when they fit in the
 * available width, otherwise the name on one line above the coordinates line.
 */
internal object NamePlaceLinePolicy : MeasurePolicy {
    override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
        // Drop the minimum width and height, keeping the parent's maximums.
        val unbounded = constraints.copy(minWidth = 0, minHeight = 0)
        // Measured before any branch because every case places this child at the origin.
        val name = measurables[0].measure(unbounded)
        // One child means only the name is shown; children beyond the third are never measured or
        // placed.
        if (measurables.size == 1) {
            return layout(name.width, name.height) { name.placeRelative(0, 0) }
        }
        val (place, coordinates) = measurables[1] to measurables[2]
        // Sums maximum intrinsic widths, e.g. 80 + 60 + 50 = 190, so the row is used only when the
        // maximum width is at least 190.
        val naturalWidth = measurables[0].maxIntrinsicWidth(Constraints.Infinity) +
            place.maxIntrinsicWidth(Constraints.Infinity) +
            coordinates.maxIntrinsicWidth(Constraints.Infinity)
        if (naturalWidth <= constraints.maxWidth) {
            val placePlaceable = place.measure(unbounded)
            val coordinatesPlaceable = coordinates.measure(unbounded)
            val height = max(name.height, max(placePlaceable.height, coordinatesPlaceable.height))
            return layout(name.width + placePlaceable.width + coordinatesPlaceable.width, height) {
                name.placeRelative(0, 0)
                placePlaceable.placeRelative(name.width, 0)
                coordinatesPlaceable.placeRelative(name.width + placePlaceable.width, 0)
            }
        }
        // The place child is dropped here; only the coordinates are measured, placed left-aligned
        // under the name.
        val coordinatesPlaceable = coordinates.measure(unbounded)
        val width = max(name.width, coordinatesPlaceable.width)
        return layout(width, name.height + coordinatesPlaceable.height) {
            name.placeRelative(0, 0)
            coordinatesPlaceable.placeRelative(0, name.height)
        }
    }
}
