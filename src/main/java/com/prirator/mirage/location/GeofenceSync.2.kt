/*
 * Turns a Play Services task into a suspending call that resumes once the task's completion
 * listener fires.
 */
package com.prirator.mirage.location

import com.google.android.gms.tasks.Task
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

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
