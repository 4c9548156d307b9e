/*
 * Removes a guest from a gathering and reports the outcome only through the passed callback and
 * Compose states, not a return value. On failure, lineAfter turns the exception into a message,
 * which is stored paired with the guest's id.
 */
package com.prirator.mirage.ui.events.page

import androidx.compose.runtime.MutableState
import com.prirator.mirage.AppServices
import com.prirator.mirage.core.logic.EventWriteSite
import com.prirator.mirage.core.model.Gathering
import com.prirator.mirage.core.model.Guest
import com.prirator.mirage.ui.events.create.lineAfter
import java.util.concurrent.CancellationException

suspend fun removeGuestFromGathering(
    services: AppServices,
    gathering: Gathering,
    guest: Guest,
    onDismiss: () -> Unit,
    errorState: MutableState<Pair<String, String>?>,
    removingState: MutableState<String?>,
) {
    try {
        services.gatherings.removeGuest(gathering.id, guest.id)
    } catch (e: CancellationException) {
        // Rethrown so that cancellation isn't handled as an ordinary failure.
        throw e
    } catch (t: Exception) {
        // A null line means there is nothing to show, so the sheet just closes.
        val message = services.gatherings.lineAfter(gathering.id, t, EventWriteSite.Other)
        if (message == null) {
            onDismiss()
        } else {
            errorState.value = guest.id to message
        }
    } finally {
        // Runs on every exit, including cancellation, so removingState is always cleared.
        removingState.value = null
    }
}
