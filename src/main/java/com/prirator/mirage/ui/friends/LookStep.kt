/*
 * These are the three outcomes lookStep chooses between; Renew carries the session id that the
 * renewal names.
 */
package com.prirator.mirage.ui.friends

/**
 * One tick of the look loop's decision: `Start` when no session is held, `End` once the
 * held session's deadline has passed, otherwise `Renew` the held session.
 */
sealed interface LookStep {
  data object End : LookStep
  data object Start : LookStep
  data class Renew(val sessionId: String) : LookStep
}
