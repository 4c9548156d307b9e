/*
 * When the wrapped comparator ties, ranks POI inputs by descending visibility; passing b before a
 * makes higher visibility sort first.
 */
package com.prirator.mirage.ui.map

internal class MapLabelPlacerPlaceThenByDescending1<T>(
    private val comparator: Comparator<Any>,
) : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int {
        var result = comparator.compare(a, b)
        if (result != 0) return result
        result = compareValues((b as MapLabelPlacer.PoiInput).visibility, (a as MapLabelPlacer.PoiInput).visibility)
        return result
    }
}
