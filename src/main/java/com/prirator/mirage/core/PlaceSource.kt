/*
 * Records whether the photo's own coordinate or the trace placed a photo.
 */
package com.prirator.mirage.core

import kotlinx.serialization.Serializable

@Serializable
public enum class PlaceSource {
    /** Placed by the photo's own [PhotoItem.coordinate] (geotagged). */
    itemLocation,

    /** Placed by the trace dwell interval it fell inside. */
    trace,
}
