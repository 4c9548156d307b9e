/*
 * Keeps the geofence client's registrations matching the circles that the current target wants.
 * request only puts a signal on a conflated channel. One coroutine, started at construction,
 * drains that channel and calls run, so syncs never overlap and any requests made during a sync
 * collapse into one more pass. Each run first removes registered ids that are no longer wanted,
 * then adds wanted ones that are missing, or re-adds some when asked. The registered set is
 * updated only after the client call succeeds.
 */
package com.prirator.mirage.location

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import com.google.android.gms.tasks.Task
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/** Converges the client's registrations onto the wanted circles of
 *  [target], running one sync at a time through a single consumer;
 *  every failure is surfaced via [fail]. **/
class GeofenceSync(
    private val client: GeofenceClient,
    private val registered: RegisteredGeofences,
    private val target: () -> GeofenceTarget?,
    private val authorized: () -> Boolean,
    private val fail: (String, Throwable?) -> Unit,
    private val staleRemoved: () -> Unit,
    scope: CoroutineScope,
) {
    private val requests = Channel<Unit>(Channel.CONFLATED)
    /**
     * Set by request(readd = true) and cleared at the start of the next run, so one readd request
     * covers exactly one pass.
     */
    private val readdAsked = AtomicBoolean(false)

    init {
        // Single consumer: syncs never overlap. The channel is never closed.
        scope.launch {
            for (request in requests) {
                try {
                    run()
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (error: Exception) {
                    fail("Syncing event geofences failed", error)
                }
            }
        }
    }

    /** [readd] also re-registers the target's readd circles that are
     *  already registered, on the next sync. Pending requests coalesce
     *  into one extra pass. **/
    fun request(readd: Boolean = false) {
        // Set the flag before queueing: the consumer may drain and
        // read it before this caller gets another line in.
        if (readd) readdAsked.set(true)
        requests.trySend(Unit)
    }

    @Suppress("ReturnCount")  // each guard bails out on its own condition
    internal suspend fun run() {
        val readd = readdAsked.getAndSet(false)
        val registeredSet = registered.get()
        val target = target()
        val wanted = target?.wanted.orEmpty()
        // Example: registered {a,b} and wanted keys {b,c} give stale {a}. The added set later
        // holds c, plus b if readd is set and b is in target.readd.
        val stale = registeredSet.minus(wanted.keys)
        if (stale.isNotEmpty()) {
            val removed = answer("Removing geofences failed") {
                client.remove(stale.toList())
                registered.update { it - stale }
            }
            // If removal fails, the pass stops before adding anything, and staleRemoved is not
            // called.
            if (!removed) return
            staleRemoved()
        }
        // No target: nothing to register.
        if (target == null) return
        val added = wanted.filter {
            it.key !in registeredSet || (readd && it.key in target.readd)
        }
        // When authorized returns false, nothing is sent and the registered set is left unchanged,
        // so a later request can add these circles.
        if (added.isEmpty() || !authorized()) return
        if (!answer("Registering geofences failed") {
                client.add(added, target.now)
                registered.update { it + added.keys }
            }
        ) return
    }

    @Suppress("TooGenericExceptionCaught")  // client failures surface through [fail], never by unwinding the loop
    private suspend fun answer(failure: String, call: suspend () -> Unit): Boolean =
        try {
            call()
            true
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            fail(failure, error)
            false
        }
}

/*
 * Turns a Play Services task into a suspending call that resumes once the task's completion
 * listener fires.
 */
/** Suspends until the Play Services task completes; a cancelled task fails with [IllegalStateException]. */
suspend fun Task<Void>.answer() {
    suspendCancellableCoroutine<Unit> { cont ->
        addOnCompleteListener(Runnable::run) { task ->
            when {
                task.isSuccessful -> cont.resume(Unit)
                task.isCanceled -> cont.resumeWithException(IllegalStateException("Play Services cancelled the call"))
                else -> cont.resumeWithException(task.exception!!)
            }
        }
    }
}
