/*
 * Satisfies MapTilePrefetchScheduler while scheduling and cancelling no work.
 */
package com.prirator.mirage.data

/**
 * A scheduler that does nothing.
 */
object NoOpMapTilePrefetchScheduler : MapTilePrefetchScheduler {
    override fun enqueue() {}

    override fun cancel() {}
}
