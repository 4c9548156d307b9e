/*
 * Wraps another comparator and, only when it reports a tie, orders by ascending id so equal items
 * still get a fixed order.
 */
package com.prirator.mirage.ui.map

import kotlin.comparisons.compareValues

/**
 * Id-ascending tie-break over a primary comparator.
 */
internal class IdTieBreakComparator(private val primary: Comparator<DrawnOverlayItem>) :
    Comparator<DrawnOverlayItem> {
    override fun compare(a: DrawnOverlayItem, b: DrawnOverlayItem): Int {
        val c = primary.compare(a, b)
        // The id comparison runs only when the primary returns zero.
        return if (c != 0) c else compareValues(a.id, b.id)
    }
}
