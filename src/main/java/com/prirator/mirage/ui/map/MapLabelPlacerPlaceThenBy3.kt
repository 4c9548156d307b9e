/*
 * Breaks ties left by the wrapped comparator by ascending friend id, so equal-ranked friends get a
 * repeatable order whatever their input order.
 */
package com.prirator.mirage.ui.map

internal class MapLabelPlacerPlaceThenBy3<T>(
    private val comparator: Comparator<Any>,
) : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int {
        var result = comparator.compare(a, b)
        if (result != 0) return result
        result = compareValues((a as MapLabelPlacer.FriendInput).id, (b as MapLabelPlacer.FriendInput).id)
        return result
    }
}
