/*
 * Hands out reusable blur mask filters by radius; built filters stay in a SparseArray that only
 * ever grows.
 */
package com.prirator.mirage.ui.map

import android.graphics.BlurMaskFilter
import android.util.SparseArray
import kotlin.math.roundToInt

/**
 * Cache of [BlurMaskFilter]s keyed by quarter-pixel-rounded radius, so a small
 * set of filters can be reused across frames instead of constructing a new one
 * per draw.
 *
 * `null` is returned for radii at or below half a pixel and means "draw
 * without a blur mask filter," not "use a small default."
 */
internal class BlurFilterCache {
    private val filters = SparseArray<BlurMaskFilter>()

    operator fun get(radiusPx: Float): BlurMaskFilter? {
        if (radiusPx <= 0.5f) return null
        // Quarter-pixel buckets: a radius of 2.3 gives 9.2, which rounds to key 9, so it shares
        // the filter built with radius 9 / 4 = 2.25.
        val key = (radiusPx * 4f).roundToInt().coerceAtLeast(1)
        return filters[key] ?: BlurMaskFilter(key / 4f, BlurMaskFilter.Blur.NORMAL).also { filters.put(key, it) }
    }
}
