/*
 * Holds back onOpen until the job stored in levelJob finishes.
 */
package com.prirator.mirage.ui.onboarding

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

/**
 * Waits for the in-flight level job, if any, to finish, then calls [onOpen].
 */
suspend fun awaitLevelJobThenOpen(onOpen: () -> Unit, levelJob: MutableState<Job?>) {
    // A null job skips the wait, and the screen opens at once.
    levelJob.value?.join()
    onOpen()
}
