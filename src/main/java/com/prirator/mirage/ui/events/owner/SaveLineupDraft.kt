/*
 * Saves the encoded lineup for the gathering in the given mode, passes the gathering that comes
 * back to adopt, and then sets saved.
 */
package com.prirator.mirage.ui.events.owner

import androidx.compose.runtime.MutableState

import com.prirator.mirage.AppServices
import com.prirator.mirage.core.logic.LineupDraft
import com.prirator.mirage.core.model.Gathering
import com.prirator.mirage.core.model.LineupMode
import com.prirator.mirage.core.model.PackLineup

/**
 * Saves the edited lineup in the given mode, adopts the gathering that comes back, then marks it saved.
 */
internal suspend fun saveLineupDraft(
    services: AppServices,
    gathering: Gathering,
    mode: LineupMode,
    lineup: MutableState<PackLineup>,
    saved: MutableState<Boolean>,
    adopt: suspend (AppServices, Gathering) -> Unit,
) {
    // The lineup is encoded from its value before the suspending call.
    adopt(services, services.gatherings.saveLineup(gathering.id, LineupDraft.encode(lineup.value), mode))
    // This is reached only if both the save and adopt return, so on an exception saved is left
    // unchanged.
    saved.value = true
}
