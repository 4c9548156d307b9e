/*
 * Holds the one lineup stage, day or act under edit with its isNew flag; the sealed type lets a
 * when cover all three.
 */
package com.prirator.mirage.ui.events.owner

import com.prirator.mirage.core.model.Act
import com.prirator.mirage.core.model.LineupDay
import com.prirator.mirage.core.model.LineupStage

internal sealed interface Editing {
    data class OfStage(val stage: LineupStage, val isNew: Boolean) : Editing
    data class OfDay(val day: LineupDay, val isNew: Boolean) : Editing
    data class OfAct(val act: Act, val isNew: Boolean) : Editing
}
