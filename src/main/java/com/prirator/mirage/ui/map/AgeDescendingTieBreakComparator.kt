/*
 * Wraps another comparator and, only when it reports a tie, puts the item with the larger age
 * first.
 */
package com.prirator.mirage.ui.map

import kotlin.comparisons.compareValues

/**
 * Older first as a tie-break over a primary comparator.
 */
internal class AgeDescendingTieBreakComparator(private val primary: Comparator<DrawnOverlayItem>) :
    Comparator<DrawnOverlayItem> {
    override fun compare(a: DrawnOverlayItem, b: DrawnOverlayItem): Int {
        val c = primary.compare(a, b)
        // The arguments are swapped: on a tie an ageSeconds of 90 sorts before 30.
        return if (c != 0) c else compareValues(b.ageSeconds, a.ageSeconds)
    }
}
