/*
 * Orders friend inputs by ascending ageSeconds, so the smallest age comes first.
 */
package com.prirator.mirage.ui.map

internal class MapLabelPlacerPlaceCompareBy2<T> : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int = compareValues((a as MapLabelPlacer.FriendInput).ageSeconds, (b as MapLabelPlacer.FriendInput).ageSeconds)
}
