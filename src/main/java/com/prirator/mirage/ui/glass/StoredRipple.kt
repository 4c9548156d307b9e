/*
 * Holds one ripple's position in dp, its start time and its intensity; being private, it is
 * visible only inside this file.
 */
package com.prirator.mirage.ui.glass

import androidx.compose.ui.geometry.Offset

internal data class StoredRipple(
    val pointDp: Offset,
    val startTime: Float,
    val intensity: Float,
)
