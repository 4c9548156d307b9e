/*
 * Tracks two gates of a seek session in plain boolean flags. Answering needs both a challenge and
 * a subscription, and starting RSSI needs both a written seek and verification. Each event method
 * sets its flag and checks the matching gate, which hands back something to act on only the first
 * time both halves are present. Callers therefore act on the return value, not on the event
 * itself. Nothing here is synchronized.
 */
package com.prirator.mirage.nearby

/**
 * Ordering of a seek session's steps: the challenge is answered once it has arrived and notifications are
 * subscribed, in either order, and RSSI starts once the seek is written and verified, in either order.
 * Each step fires at most once. Pure; no I/O.
 */
class SeekSteps {

    private var subscribed = false
    private var ns: ByteArray? = null // set once, by the first challenge
    private var seekWritten = false
    private var verified = false
    private var rssiStarted = false
    private var seekAsked = false

    /** Notifications subscribed; returns the challenge to answer, if one is due now. */
    fun subscribed(): ByteArray? {
        subscribed = true
        return challengeToAnswer()
    }

    /** Takes the first challenge only; later ones are ignored. */
    fun challenge(value: ByteArray): ByteArray? {
        if (ns != null) return null
        ns = value
        return challengeToAnswer()
    }

    private fun challengeToAnswer(): ByteArray? {
        val n = ns ?: return null
        // seekAsked makes the answer one-shot. If the challenge arrives first, subscribed returns
        // its bytes, and any later subscribed or challenge returns null.
        if (!subscribed || seekAsked) return null
        seekAsked = true
        return n
    }

    /** The challenge, once it has been handed out to be answered. */
    val answered: ByteArray? get() = ns?.takeIf { seekAsked }

    fun seekWritten(): Boolean {
        seekWritten = true
        return rssiToStart()
    }

    fun verified(): Boolean {
        verified = true
        return rssiToStart()
    }

    val isVerified: Boolean get() = verified

    private fun rssiToStart(): Boolean {
        // Same pattern as the challenge gate: whichever of seekWritten and verified comes second
        // returns true, and every later call returns false.
        if (!seekWritten || !verified || rssiStarted) return false
        rssiStarted = true
        return true
    }
}
