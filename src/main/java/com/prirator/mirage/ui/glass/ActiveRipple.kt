package com.prirator.mirage.ui.glass

import androidx.compose.ui.geometry.Offset

/**
 * A live ripple: the finger [pointDp] anchors it, [age] tracks how long it has
 * been running, and [intensity] scales its strength.
 */
data class ActiveRipple(
    val pointDp: Offset,
    val age: Float,
    val intensity: Float,
)
