/*
 * Undoes the gathering's lineup, hands the returned gathering to adopt, then sets undone.
 */
package com.prirator.mirage.ui.events.owner

import androidx.compose.runtime.MutableState

import com.prirator.mirage.AppServices
import com.prirator.mirage.core.model.Gathering

/** Undoes the saved lineup, adopts the gathering that comes back, then marks it undone. */
internal suspend fun undoLineupDraft(
    services: AppServices,
    gathering: Gathering,
    undone: MutableState<Boolean>,
    adopt: suspend (AppServices, Gathering) -> Unit,
) {
    adopt(services, services.gatherings.undoLineup(gathering.id))
    // This is skipped if either the undo or adopt throws.
    undone.value = true
}
