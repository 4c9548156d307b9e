/*
 * Models an on/off switch that may invert at a scheduled instant; at(now) works out the state
 * lazily.
 */
package com.prirator.mirage.core.model

import java.time.Instant
import kotlinx.serialization.Serializable

/** An on/off switch that may flip at a scheduled `until` instant. */
@Serializable
data class GatheringSwitch(
    val on: Boolean,
    @Serializable(with = InstantSerializer::class) val until: Instant? = null,
) {
    /** On/off as observed at `now` — an `until` boundary lazily flips it. */
    fun at(now: Instant): GatheringSwitch = if (until != null && !now.isBefore(until)) {
        // The result drops until, so it stays flipped. For example, on=true with until=noon,
        // queried at noon, gives off.
        GatheringSwitch(on = !on)
    } else {
        this
    }
}
