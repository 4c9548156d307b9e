/*
 * After a double-tap window passes with no cancellation, clears the remembered tap and reports a
 * single tap without a target.
 */
package com.prirator.mirage.ui.map

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.delay

/**
 * Waits out the double-tap timeout, then clears the last tap point and
 * reports a single tap with no target.
 */
suspend fun clearTapAfterDelay(
    doubleTapTimeoutMs: Long,
    lastTapPoint: MutableState<MapPoint?>,
    currentOnSingleTap: State<(MapTapTarget?) -> Unit>,
) {
    delay(doubleTapTimeoutMs)
    // If the coroutine is cancelled during the delay, the tap point stays and no tap is reported.
    lastTapPoint.value = null
    // The callback is read from state only now, so a callback replaced during the wait is the one
    // invoked.
    currentOnSingleTap.value.invoke(null)
}
