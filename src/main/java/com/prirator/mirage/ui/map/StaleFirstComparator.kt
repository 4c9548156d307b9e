/*
 * Orders overlay items so stale ones come first, returning zero on ties for a wrapping comparator
 * to break.
 */
package com.prirator.mirage.ui.map

import kotlin.comparisons.compareValues

/**
 * Stale before fresh.
 */
internal class StaleFirstComparator : Comparator<DrawnOverlayItem> {
    /**
     * The arguments are swapped, so true sorts before false.
     */
    override fun compare(a: DrawnOverlayItem, b: DrawnOverlayItem): Int =
        compareValues(b.isStale, a.isStale)
}
