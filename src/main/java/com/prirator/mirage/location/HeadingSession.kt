/*
 * Tracks at most one heading session at a time, with the actual starting, stopping and publishing
 * supplied by the caller. sync turns an on/off wish into a start or a stop. onAccuracy and
 * onReading receive the token their session was started with, and anything not identical to the
 * current token is dropped. Late callbacks from a stopped or refused session therefore can neither
 * change the status nor publish.
 */
package com.prirator.mirage.location

import com.prirator.mirage.ui.map.HeadingReading

/**
 * Directional heading's lifecycle as an IO-free seam. Starting, stopping and publishing are injected; this class owns only the decisions: whether a session is running, the one-live-session token guard, the accuracy status, the seq/session counters, and the heading-or-null republish.
 */
class HeadingSession(
    private val start: (Any) -> Boolean,
    private val stop: (Any) -> Unit,
    private val publish: (scalar: Double?, reading: HeadingReading?) -> Unit,
    private val newToken: () -> Any = { Any() },
) {
    // Identity of the live session, compared with !==. newToken must return a distinct object on
    // every call for stale callbacks to be rejected; the default Any() does.
    private var token: Any? = null
    // Never reset, so seq keeps rising across sessions, while session tells the sessions apart.
    private var seq = 0L
    private var session = 0L
    // Reset to 3 on every start. A reading is flagged accurate only after the live session reports
    // an accuracy of 0.
    private var status = 3

    /** Whether a heading session is live. */
    val running: Boolean get() = token != null

    /**
     * Reconcile to the desired state, keyed on the live session token: `want` true with no session STARTS one (minting a fresh session token), `want` false with a live session STOPS it, already equal is a no-op. A start that refuses publishes heading=null; on a stop the published heading is null too.
     */
    fun sync(want: Boolean) {
        if (want == (token != null)) return
        val t = token
        if (t != null) {
            token = null            // deregister FIRST: a tick landing mid-drain no longer matches
            stop(t)
            publish(null, null)
        } else {
            val fresh = newToken()
            status = 3
            session++               // new session id, so its readings are told apart from earlier ones
            token = fresh
            // token is set before start, so callbacks fired from inside start already match. On
            // refusal the token is cleared, but session has already been incremented.
            if (!start(fresh)) { token = null; publish(null, null) }
        }
    }

    /** Record the accuracy status; only the live session may write it. */
    fun onAccuracy(from: Any, accuracy: Int) {
        // Before any start, token is null and from is never null, so every callback is ignored.
        if (from !== token) return
        status = accuracy
    }

    /**
     * A reading from the live session: publishes [scalar] with a [HeadingReading] carrying the heading, its frame, its accuracy, whether the status is accurate, a per-publish `seq` and the `session` id.
     */
    fun onReading(from: Any, scalar: Double, angleDeg: Double, trueNorth: Boolean, accuracyDeg: Double?) {
        if (from !== token) return
        seq++
        publish(scalar, HeadingReading(
            angleDeg,
            trueNorth,
            accuracyDeg,
            status == 0,
            seq,
            session,
        ))
    }
}
