/*
 * Pure functions that drive the look session. lookStep picks the next request from the held
 * session and the clock, lookAfter folds that request's result into the new held session, and
 * lookResume and lookEnds test the deadline. The caller owns the LookHeld value and passes it
 * between calls.
 */
package com.prirator.mirage.ui.friends

import com.prirator.mirage.core.model.LookAnswer
import java.time.Duration

/** The held session, if its deadline has not passed yet. */
fun lookResume(held: LookHeld?, nowMs: Long): LookHeld? =
  held?.takeIf { nowMs < it.deadlineMs }

fun lookStep(held: LookHeld?, nowMs: Long): LookStep = when {
  held == null -> LookStep.Start
  // A deadline equal to nowMs already counts as ended, which matches lookResume's strict less-than
  // test.
  nowMs >= held.deadlineMs -> LookStep.End
  else -> LookStep.Renew(held.sessionId)
}

/**
 * Map a session-endpoint response onto the held session.
 * A 404 or 409 drops the held session; any other failure keeps it.
 */
fun lookAfter(held: LookHeld?, result: LookResult): LookHeld? = when (result) {
  is LookResult.Ok -> result.answer.let { a ->
    if (held == null) {
      // For example, sentMs 1000 with 30 s between now and endsAt gives a deadlineMs of 31000.
      LookHeld(
        sessionId = a.sessionId,
        baselineAt = a.friend.at,
        // The deadline is the send time plus the session's remaining lifetime as the
        // answer reports it.
        deadlineMs = result.sentMs +
          Duration.between(a.now, a.endsAt).toMillis(),
      )
    } else {
      // Renewals only swap the session id; the original deadline is kept.
      held.copy(sessionId = a.sessionId)
    }
  }
  is LookResult.Failed -> when (result.status) {
    404, 409 -> null
    else -> held
  }
}

/** The session ended out from under us: a renewal 404'd past the deadline. */
fun lookEnds(held: LookHeld?, result: LookResult, renewal: Boolean, nowMs: Long): Boolean =
  renewal && held != null && result is LookResult.Failed &&
    result.status == 404 && nowMs >= held.deadlineMs
