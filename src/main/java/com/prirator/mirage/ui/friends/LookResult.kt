package com.prirator.mirage.ui.friends

import com.prirator.mirage.core.model.LookAnswer

/**
 * Outcome of a look request.
 */
sealed interface LookResult {
    /** The look failed, with a status code when one is known. */
    data class Failed(val status: Int?) : LookResult

    /** The look was answered with [answer]; [sentMs] is when it was sent. */
    data class Ok(val answer: LookAnswer, val sentMs: Long) : LookResult
}
