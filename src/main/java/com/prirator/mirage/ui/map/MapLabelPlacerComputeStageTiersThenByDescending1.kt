/*
 * When the wrapped comparator ties, ranks stages by descending total count, treating ids missing
 * from the map as zero.
 */
package com.prirator.mirage.ui.map

import com.prirator.mirage.core.model.Stage

internal class MapLabelPlacerComputeStageTiersThenByDescending1<T>(
    private val comparator: Comparator<Any>,
    private val totalCounts: HashMap<Any, Int>,
) : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int {
        var result = comparator.compare(a, b)
        if (result != 0) return result
        // With totals of 3 for a and 7 for b, the result is positive, so b leads.
        result = compareValues(totalCounts[((b as IndexedValue<*>).value as Stage).id] ?: 0, totalCounts[((a as IndexedValue<*>).value as Stage).id] ?: 0)
        return result
    }
}
