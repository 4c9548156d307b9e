/*
 * Row data for one stage, identified by the stage id, which promotes the live set over the
 * upcoming one.
 */
package com.prirator.mirage.core.logic

import com.prirator.mirage.core.model.FestivalSet
import com.prirator.mirage.core.model.Stage

/** The stage-mode row data: distance plus the now/next sets. Any field but the stage may be absent. */
data class StageNowNext(
    val stage: Stage,
    val nowSet: FestivalSet?,
    val nextSet: FestivalSet?,
    val distanceM: Double?,
) {
    /**
     * Delegates to the stage, so row identity follows the stage.
     */
    val id: String get() = stage.id

    /** The set the row promotes: live now, else coming up. */
    val primarySet: FestivalSet? get() = nowSet ?: nextSet
}
