/*
 * Tie-breaker run after the wrapped comparator: stages it calls equal keep their original list
 * order by comparing IndexedValue indices.
 */
package com.prirator.mirage.ui.map

internal class MapLabelPlacerComputeStageTiersThenBy1<T>(
    private val comparator: Comparator<Any>,
) : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int {
        var result = comparator.compare(a, b)
        if (result != 0) return result
        result = compareValues((a as IndexedValue<*>).index, (b as IndexedValue<*>).index)
        return result
    }
}
