package com.prirator.mirage.core.logic

import kotlin.math.ceil
import kotlin.math.floor

/**
 * Pure walking-distance presentation: rounds a metres value to whole metres and
 * converts it to a walking-time estimate in minutes.
 */
object Walk {

    /** Rounds [distanceM] to the nearest whole metre. */
    fun metres(distanceM: Double): Int = floor(distanceM + 0.5).toInt()

    /** Walking-time estimate in whole minutes, rounded up, at 700 metres per 13 minutes. */
    fun minutes(distanceM: Double): Int = ceil(distanceM * 13.0 / 700.0).toInt()
}
