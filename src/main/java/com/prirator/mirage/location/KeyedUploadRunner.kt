/*
 * Runs uploads per key so that runs for one key never overlap, and bursts of trigger calls
 * collapse into a few repeated runs. trigger marks the key pending and makes sure a worker
 * coroutine exists. The worker claims the mark, runs execute under the key's Mutex, and loops
 * while new marks keep arriving. The jobs monitor guards both jobs and pending, and runSerialized
 * shares the same per-key lock with direct callers.
 */
package com.prirator.mirage.location

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Serializes uploads per key. [execute] returns whether the run succeeded. A successful run whose entry was re-dirtied mid-flight loops once more; a failed run stops and calls [onRetryLater] so pending work isn't left stranded.
 */
class KeyedUploadRunner(
    private val scope: CoroutineScope,
    private val execute: suspend (String) -> Boolean,
    private val onRetryLater: (String) -> Unit,
) {
    // Lock registry per key; entries are never removed, so every caller for a key shares one Mutex. `jobs`/`pending` below are the transient worker state.
    private val locks = ConcurrentHashMap<String, Mutex>()
    /** A live coalescing worker per key; absent once it finishes, so this map reaps on its own. */
    private val jobs = mutableMapOf<String, Job>()
    /**
     * A set, so any number of triggers during one run add up to a single extra run.
     */
    private val pending = mutableSetOf<String>()

    /** Run [execute] for [key] under that key's lock; returns its result. */
    suspend fun runSerialized(key: String): Boolean = locks.computeIfAbsent(key) { Mutex() }.withLock { execute(key) }

    /** Mark [key] dirty and start its worker if none is active. */
    fun trigger(key: String) {
        synchronized(jobs) {
            pending.add(key)
            // If a worker is already active, only the mark is added, and the worker picks it up on
            // its next loop.
            if (jobs[key]?.isActive != true) startLocked(key)
        }
    }

    private fun startLocked(key: String) {            // call with jobs held
        jobs[key] = scope.launch {
            while (true) {
                // Set.remove returns true only when the mark was present.
                val claimed = synchronized(jobs) { pending.remove(key) }
                if (!claimed) {
                    // a trigger may have landed since the claim; restart for it, otherwise reap the worker
                    synchronized(jobs) {
                        // A restart replaces this job in jobs, and this coroutine then returns.
                        if (key in pending) startLocked(key) else jobs.remove(key)
                    }
                    return@launch
                }
                // execute runs outside the jobs monitor, so trigger is not blocked while an upload
                // is running.
                if (!runSerialized(key)) break
            }
            onRetryLater(key)
            // After a failure, any mark that landed meanwhile is dropped and the worker is
            // removed, so the next trigger starts a fresh worker.
            synchronized(jobs) { pending.remove(key); jobs.remove(key) }
        }
    }

    /**
     * Jobs are snapshotted and cleared under the monitor, then cancelled outside it. The locks map
     * is left untouched.
     */
    fun cancelAll() = synchronized(jobs) { pending.clear(); jobs.values.toList().also { jobs.clear() } }.forEach { it.cancel() }
}
