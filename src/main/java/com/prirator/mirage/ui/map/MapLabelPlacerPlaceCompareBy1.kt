/*
 * Orders stage inputs by ascending prominenceRank, so rank 1 precedes rank 2.
 */
package com.prirator.mirage.ui.map

internal class MapLabelPlacerPlaceCompareBy1<T> : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int = compareValues((a as MapLabelPlacer.StageInput).prominenceRank, (b as MapLabelPlacer.StageInput).prominenceRank)
}
