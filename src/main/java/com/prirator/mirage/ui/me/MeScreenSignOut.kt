/*
 * Awaits a sign-out callback and then resets the caller's busy flag.
 */
package com.prirator.mirage.ui.me

import androidx.compose.runtime.MutableState

// Runs the sign-out, then clears the busy flag.
suspend fun meScreenSignOut(onSignOut: suspend () -> Boolean, isSigningOut: MutableState<Boolean>) {
    // The Boolean result is discarded, so the flag clears either way.
    onSignOut()
    isSigningOut.value = false
}
