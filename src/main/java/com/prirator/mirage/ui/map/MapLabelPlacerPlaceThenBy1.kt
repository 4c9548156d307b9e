/*
 * Breaks ties left by the wrapped comparator by ascending stage id, so equal-ranked stages get a
 * repeatable order whatever their input order.
 */
package com.prirator.mirage.ui.map

internal class MapLabelPlacerPlaceThenBy1<T>(
    private val comparator: Comparator<Any>,
) : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int {
        var result = comparator.compare(a, b)
        if (result != 0) return result
        result = compareValues((a as MapLabelPlacer.StageInput).id, (b as MapLabelPlacer.StageInput).id)
        return result
    }
}
