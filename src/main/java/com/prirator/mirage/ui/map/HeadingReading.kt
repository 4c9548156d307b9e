package com.prirator.mirage.ui.map

/** One heading sample: magnetic or true, with accuracy and reliability flags. */
data class HeadingReading(
    val angleDeg: Double,
    val trueNorth: Boolean,
    val accuracyDeg: Double?,
    val unreliable: Boolean,
    val seq: Long,
    val session: Long = 0,
)
