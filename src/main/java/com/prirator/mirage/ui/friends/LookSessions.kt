/*
 * Runs a repeating look loop for each place and user pair and publishes what each loop holds.
 * search marks its key as wanted and claims it through the loops flow. It then repeats run, which
 * starts or renews a session once per interval until the look ends, releasing the claim after
 * every run and claiming again before the next. Held state lives in one map flow, changed only
 * through set; reset clears that map and the claimed keys.
 */
package com.prirator.mirage.ui.friends

import android.os.SystemClock
import android.util.Log
import com.prirator.mirage.core.model.LookAnswer
import com.prirator.mirage.data.ApiClient
import com.prirator.mirage.data.ApiError
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

/**
 * The per-(place, user) look sessions behind the friends view. Each key has at
 * most one running look loop, which starts or renews a session every
 * [EVERY_MS] until the look ends, and whose held state is published in [held].
 */
class LookSessions(
    private val start: suspend (String, String) -> LookAnswer,
    private val renew: suspend (String, String, String) -> LookAnswer,
    private val elapsedMs: () -> Long = SystemClock::elapsedRealtime,
) {
    /**
     * Uses the client's lookStart and lookRenew as the two calls, with the default monotonic
     * elapsedRealtime clock.
     */
    constructor(api: ApiClient) : this(api::lookStart, api::lookRenew)

    /** Held look state per key (see [key]). */
    private val _held = MutableStateFlow<Map<String, LookHeld>>(emptyMap())
    val held: StateFlow<Map<String, LookHeld>> = _held

    companion object {
        private const val TAG = "LookSessions"

        const val EVERY_MS = 5000L

        fun key(placeId: String, userId: String) = "$placeId/$userId"
    }

    /** Which keys have a look loop claimed — see [LookLoops]. */
    private val _loops = MutableStateFlow(LookLoops())
    val loops: StateFlow<LookLoops> = _loops

    /** Called each time a freshly started look session answers successfully. */
    @Volatile
    var onSearchStarted: (() -> Unit)? = null

    /**
     * Searches one (place, user) look, repeatedly: each run lasts until the look
     * ends, then the key is claimed again before the next run. Waits while
     * nothing is held until [findable] is true.
     */
    suspend fun search(placeId: String, userId: String, findable: Flow<Boolean>, onFriend: (LookAnswer) -> Unit): Nothing {
        val key = key(placeId, userId)
        // Marks the key as wanted and seeds its held state from lookResume before waiting for the
        // claim, so held is current even while this caller is blocked.
        _loops.update { it.again(key) }
        set(key, lookResume(_held.value[key], elapsedMs()))
        // One loop per key: wait for the claim before running.
        claim(key)
        // Never returns normally; cancellation is the only way out, as an exception.
        while (true) {
            var completed = false
            try {
                run(placeId, userId, findable, onFriend)
                completed = true
            } finally {
                // completed stays false when run throws, including on cancellation, so release can
                // tell a normal end from an aborted one, and the claim is released either way.
                _loops.update { it.release(key, completed) }
            }
            // The run ended; wait to claim the key again before the next one.
            claim(key)
        }
    }

    /**
     * Asks the loop for this (place, user) to search again — the friend row's
     * tap. It only touches the loop state, no traffic.
     */
    fun keepLooking(placeId: String, userId: String) {
        _loops.update { it.again(key(placeId, userId)) }
    }

    /** Takes the key's claim, suspending until [LookLoops] lets this caller have it. */
    private suspend fun claim(key: String) {
        do {
            // Suspends until some loops value offers this key a claim, then commits it only if the
            // flow still holds that same snapshot, retrying otherwise.
            val loops = _loops.first { it.claim(key) != null }
            val next = loops.claim(key)!!
        } while (!_loops.compareAndSet(loops, next))
    }

    private suspend fun run(
        placeId: String,
        userId: String,
        findable: Flow<Boolean>,
        onFriend: (LookAnswer) -> Unit,
    ) {
        val key = key(placeId, userId)
        while (true) {
            // With nothing held, wait until the friend is findable before starting a look.
            if (_held.value[key] == null) findable.first { it }
            val held = _held.value[key]
            // One clock reading per tick serves as the send time and as the base for the sleep
            // below.
            val clock = elapsedMs()
            val step = lookStep(held, clock)
            val result = when (step) {
                LookStep.End -> {
                    set(key, null)              // look over
                    return
                }
                LookStep.Start -> send(clock) { start(placeId, userId) }
                is LookStep.Renew -> send(clock) { renew(placeId, userId, step.sessionId) }
            }
            // The end check is given the time after the call returned, not the tick's start.
            val ends = lookEnds(held, result, step is LookStep.Renew, elapsedMs())
            if (ends) {
                set(key, null)                  // look over
                return
            }
            set(key, lookAfter(held, result))
            if (result is LookResult.Ok) {
                // The search-started hook fires only for a successful Start, never for a renewal.
                if (step is LookStep.Start) onSearchStarted?.invoke()
                onFriend(result.answer)
            }
            // Sleep out the rest of the interval since this tick started.
            delay((EVERY_MS - (elapsedMs() - clock)).coerceAtLeast(0))
        }
    }

    /** Runs one look call; a success keeps the time it was sent, failures become [LookResult.Failed]. */
    private suspend fun send(sentMs: Long, call: suspend () -> LookAnswer): LookResult =
        try {
            LookResult.Ok(call(), sentMs)
        } catch (e: CancellationException) {
            // Rethrown first, so the catch-all below cannot turn cancellation into a Failed
            // result.
            throw e
        } catch (e: ApiError) {
            Log.w(TAG, "look answered ${e.status} ${e.code}")
            // An API error keeps its HTTP status; any other exception becomes a failure with a
            // null status.
            LookResult.Failed(e.status)
        } catch (e: Exception) {
            Log.w(TAG, "look failed", e)
            LookResult.Failed(null)
        }

    private fun set(key: String, value: LookHeld?) {
        // A null value removes the key, so a finished look leaves no entry rather than a null one.
        _held.update { if (value == null) it - key else it + (key to value) }
    }

    /** Drops every held session and clears the claimed loop keys. */
    fun reset() {
        // Only clears state; search coroutines already running are not cancelled here.
        _held.update { emptyMap() }
        _loops.update { it.copy(claimed = emptySet()) }
    }
}
