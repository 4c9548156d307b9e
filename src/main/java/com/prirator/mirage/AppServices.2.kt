/*
 * Helpers for background work: a recompute loop gated on foreground state, two refresh sequencers
 * built on SharedRun, and wrappers that store crashes of launched work in a shared error flow,
 * with launchRecorded built on recordFailure.
 */
package com.prirator.mirage

import android.util.Log
import androidx.compose.runtime.staticCompositionLocalOf
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Reading this with no provider runs the default lambda, which throws; being static, a new
 * provided value recomposes the whole subtree under the provider.
 */
val LocalAppServices = staticCompositionLocalOf<AppServices> {
    error("AppServices is not provided")
}

/**
 * While [foreground] is true, recomputes for the latest pair and photo revision: each conflated
 * [trace] value goes to [compute] together with whether the revision changed since the last scan,
 * then [interval] is waited. Leaving the foreground cancels the running cycle.
 */
internal suspend fun <P, T> recomputeWhileForeground(
    foreground: Flow<Boolean>,
    pairs: Flow<P>,
    trace: Flow<T>,
    photoRevision: Flow<Int>,
    interval: Duration,
    compute: suspend (P, T, Boolean) -> Unit,
) {
    // distinctUntilChanged keeps a repeated true from restarting the cycle and resetting
    // scannedRevision, and collectLatest cancels the running cycle once false arrives.
    foreground
        .distinctUntilChanged()
        .collectLatest { inForeground ->
            if (!inForeground) return@collectLatest
            // Revision last handed to compute; null until the first scan of this foreground spell.
            var scannedRevision: Int? = null
            // A new pair or revision cancels the trace collection below and starts it again.
            combine(pairs, photoRevision) { p, revision -> p to revision }
                .collectLatest { (p, revision) ->
                    trace.conflate().collect { t ->
                        compute(p, t, scannedRevision == null || revision != scannedRevision)
                        scannedRevision = revision
                        // Trace values that arrive during the delay are conflated, so only the
                        // newest one is computed next.
                        delay(interval)
                    }
                }
        }
}

/**
 * [refresh] runs in [refreshRun]'s scope and the caller joins its completion. If [inFront] then
 * holds and a tick was [skipped], [savedSets] runs before the result is awaited.
 */
internal suspend fun refreshInFront(
    refreshRun: SharedRun,
    refresh: suspend () -> Unit,
    skipped: AtomicBoolean,
    inFront: () -> Boolean,
    savedSets: suspend () -> Unit,
) {
    val deferred = refreshRun.start(refresh)
    // Joining first lets the check below run after refresh ends, even when refresh failed.
    deferred.join()
    // compareAndSet clears the flag, so one skipped tick triggers savedSets at most once.
    if (inFront() && skipped.compareAndSet(true, false)) savedSets()
    // await rethrows any failure of refresh, but only after savedSets has run.
    deferred.await()
}

/**
 * [festival] runs, and then [events] are started in [eventsRun] with their own parts, whose
 * failures are reported to [onEventFailures]. The first failure recorded by the festival is
 * rethrown on the caller.
 */
internal suspend fun refreshInOrder(
    festival: suspend (RefreshParts) -> Unit,
    events: suspend (RefreshParts) -> Unit,
    eventsRun: SharedRun,
    onEventFailures: (List<Throwable>) -> Unit,
) {
    val parts = RefreshParts()
    festival(parts)
    // Events are started and not awaited, and festival failures recorded in parts do not stop them
    // from starting.
    eventsRun.start {
        val eventParts = RefreshParts()
        events(eventParts)
        onEventFailures(eventParts.failures)
    }
    parts.failures.firstOrNull()?.let { throw it }
}

/**
 * Runs [work] and surfaces the last crash in [lastError] (cleared on the next success).
 * Cancellation propagates.
 */
internal suspend fun recordFailure(lastError: MutableStateFlow<Throwable?>, work: suspend () -> Unit) {
    try {
        work()
        lastError.value = null
    } catch (e: CancellationException) {
        // Rethrowing keeps cancellation from being stored as an error.
        throw e
    } catch (e: Throwable) {
        Log.e("AppServices", "Wiring work failed", e)
        lastError.value = e
    }
}

/** [launch] whose crash is reported via [recordFailure] instead of dying as a bare child job. */
internal fun CoroutineScope.launchRecorded(
    lastError: MutableStateFlow<Throwable?>,
    work: suspend () -> Unit,
): Job = launch { recordFailure(lastError, work) }
