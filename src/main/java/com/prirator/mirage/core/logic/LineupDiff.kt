/*
 * Carries which act and stage ids are new, as sets, and which acts and stages are gone, as full
 * records.
 */
package com.prirator.mirage.core.logic

import com.prirator.mirage.core.model.Act
import com.prirator.mirage.core.model.LineupStage

data class LineupDiff(
    val newActIds: Set<String>,
    val newStageIds: Set<String>,
    val goneActs: List<Act>,
    val goneStages: List<LineupStage>,
)
