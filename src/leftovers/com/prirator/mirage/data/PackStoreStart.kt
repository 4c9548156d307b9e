/*
 * Wraps a pack job so the store's shared failed set, downloading set and in-flight map end up
 * consistent however the job finishes.
 */
package com.prirator.mirage.data

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

/**
 * Runs one pack job for [packId].
 *
 * A failure (other than cancellation) marks the pack as failed before rethrowing. Whatever the
 * outcome, the pack's in-flight entry is dropped and it is removed from the downloading set.
 */
internal suspend fun PackStore.runPackStart(packId: String, work: suspend () -> Unit) {
    try {
        work()
    } catch (e: CancellationException) {
        // Cancelled mid-run: rethrow without marking the pack failed.
        throw e
    } catch (e: Exception) {
        // The failed mark is added before the finally block clears downloading, so observers never
        // see the pack as neither downloading nor failed.
        _packFailed.update { it + packId }
        throw e
    } finally {
        synchronized(refreshing) { refreshing.remove(packId) }
        _downloading.update { it - packId }
    }
}
