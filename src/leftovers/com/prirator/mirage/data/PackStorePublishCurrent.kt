/*
 * Waits until a given instant, using the delay that waitMillis derives from now and that instant,
 * then publishes the current state.
 */
package com.prirator.mirage.data

import java.time.Instant

import kotlinx.coroutines.delay

/**
 * Sleeps until [at] (relative to the injected [now]), then publishes. The wait
 * is a `delay`, so it is cancellable.
 */
private suspend fun PackStore.publishCurrentAt(
    now: Instant,
    at: Instant,
) {
    delay(PackStore.waitMillis(now, at))
    publishCurrent()
}
