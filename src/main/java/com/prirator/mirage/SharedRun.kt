/*
 * Deduplicates concurrent runs. A caller that arrives while a run is active joins it. Once the run
 * finishes or is cancelled, the next start launches fresh work in the scope.
 */
package com.prirator.mirage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

/** Join an active run, but do not keep serving work after cancellation. */
class SharedRun(private val scope: CoroutineScope) {
    private var run: Deferred<Unit>? = null

    /**
     * The lock makes the check and the replacement one atomic step, so two callers cannot both
     * launch work.
     */
    @Synchronized
    fun start(work: suspend () -> Unit): Deferred<Unit> {
        val current = run
        // Here the caller's work lambda is ignored. It gets the existing run's result instead.
        if (current != null && current.isActive) return current
        val next = scope.async { work() }
        run = next
        return next
    }

    /** Atomically detaches and returns the current handle. */
    @Synchronized
    fun clear(): Deferred<Unit>? = run.also { run = null }
}
