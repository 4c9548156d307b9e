/*
 * Loops forever, raising the tick before each ten-second wait; only coroutine cancellation, which
 * delay observes, stops it.
 */
package com.prirator.mirage.ui.components

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.delay

// Bumps the tick every ten seconds so age labels recompose.
private suspend fun runAgeTick(tick: MutableIntState) {
    while (true) {
        tick.intValue = tick.intValue + 1
        delay(10_000)
    }
}
