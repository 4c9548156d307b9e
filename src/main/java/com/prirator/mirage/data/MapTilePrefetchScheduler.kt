/*
 * Abstracts starting and stopping background tile prefetch, so tests or callers can inject another
 * scheduler.
 */
package com.prirator.mirage.data

/** Schedules background tile prefetch. The real implementation enqueues a WorkManager
 *  job. */
interface MapTilePrefetchScheduler {
    fun enqueue()
    fun cancel()
}
