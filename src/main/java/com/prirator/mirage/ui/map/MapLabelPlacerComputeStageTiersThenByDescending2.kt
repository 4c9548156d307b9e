/*
 * When the wrapped comparator ties, ranks stages by descending zone score, looking up each stage's
 * zone by zoneId.
 */
package com.prirator.mirage.ui.map

import com.prirator.mirage.core.model.Stage
import com.prirator.mirage.core.model.Zone

internal class MapLabelPlacerComputeStageTiersThenByDescending2<T>(
    private val comparator: Comparator<Any>,
    private val zoneById: Map<Any?, Zone>,
) : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int {
        var result = comparator.compare(a, b)
        if (result != 0) return result
        // A zoneId absent from zoneById passes null to MapLabelPlacer.stageZoneScore; b is scored
        // first, so higher scores sort earlier.
        result = compareValues(MapLabelPlacer.stageZoneScore(zoneById[((b as IndexedValue<*>).value as Stage).zoneId]), MapLabelPlacer.stageZoneScore(zoneById[((a as IndexedValue<*>).value as Stage).zoneId]))
        return result
    }
}
