/*
 * Ranks IndexedValue-wrapped stages by music count; any other argument type fails the casts with a
 * ClassCastException.
 */
package com.prirator.mirage.ui.map

import com.prirator.mirage.core.model.Stage

internal class MapLabelPlacerComputeStageTiersCompareByDescending1<T>(
    private val musicCounts: HashMap<Any, Int>,
) : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int {
        // Stages with more music come first; stages missing from the map count as zero.
        val bc = musicCounts[((b as IndexedValue<*>).value as Stage).id] ?: 0
        val ac = musicCounts[((a as IndexedValue<*>).value as Stage).id] ?: 0
        // Arguments are swapped: if a counts 2 and b counts 5, the result is positive, so b sorts
        // first.
        return compareValues(bc, ac)
    }
}
