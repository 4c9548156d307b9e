/*
 * Pairs one stage with its sets and exposes the stage's id as the group's id.
 */
package com.prirator.mirage.core.logic

import com.prirator.mirage.core.model.FestivalSet
import com.prirator.mirage.core.model.Stage

/** A stage together with its sets. */
data class StageLineupGroup(val stage: Stage, val sets: List<FestivalSet>) {
    val id: String get() = stage.id
}
