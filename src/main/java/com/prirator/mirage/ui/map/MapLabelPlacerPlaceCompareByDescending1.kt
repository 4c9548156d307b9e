/*
 * Puts filter-forced POIs first: the arguments are swapped, and false sorts before true.
 */
package com.prirator.mirage.ui.map

internal class MapLabelPlacerPlaceCompareByDescending1<T> : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int = compareValues((b as MapLabelPlacer.PoiInput).isFilterForced, (a as MapLabelPlacer.PoiInput).isFilterForced)
}
