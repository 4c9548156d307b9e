/*
 * Runs a suspending job, then lowers the busy flag.
 */
package com.prirator.mirage.ui.friends

import androidx.compose.runtime.MutableState

/**
 * Writer work (rememberWriterWork): await the [work] then clear the busy flag, also when the
 * work fails.
 */
suspend fun rememberWriterWork(work: suspend () -> Unit, busy: MutableState<Boolean>) {
    try {
        work()
    } finally {
        // Runs even when work throws or is cancelled, and the exception still propagates; nothing
        // here sets the flag to true.
        busy.value = false
    }
}
