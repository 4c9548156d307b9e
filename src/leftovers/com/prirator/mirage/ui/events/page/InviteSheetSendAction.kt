/*
 * Packages the invite sheet's send step as a zero-argument function object, holding the scope,
 * Compose state holders and callbacks that inviteSheetSend needs.
 */
package com.prirator.mirage.ui.events.page

import androidx.compose.runtime.MutableState
import com.prirator.mirage.AppServices
import com.prirator.mirage.core.model.Gathering
import com.prirator.mirage.core.model.GatheringInvite
import kotlinx.coroutines.CoroutineScope

private class InviteSheetSendAction(
    private val scope: CoroutineScope,
    private val sending: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val services: AppServices,
    private val gathering: Gathering,
    private val onDismiss: () -> Unit,
    private val selection: MutableState<GatheringInvite>,
) : () -> Unit {
    /**
     * Each call forwards the same stored references, so sending, error and selection are the very
     * state objects the caller holds.
     */
    override fun invoke() =
        inviteSheetSend(scope, sending, error, services, gathering, onDismiss, selection)
}
