/*
 * Holds a festival-switch deep link until the shown festival changes, then either releases its
 * target or discards it. The caller passes each new shown id to step, stores the returned kept
 * value back, and opens opens when it is non-null.
 */
package com.prirator.mirage.ui.shell

import com.prirator.mirage.ui.schedule.ScheduleOpenTarget

/**
 * A [LinkOpening.SwitchTabs] kept while the festival switch is under way. [from] is the festival
 * that was shown when the link was kept.
 */
data class KeptLink(val from: String?, val open: LinkOpening.SwitchTabs) {

    /**
     * The outcome of one [step]: the link that is still kept, if any, and the target to open now,
     * if any.
     */
    data class Step(val kept: KeptLink?, val opens: ScheduleOpenTarget?)

    /**
     * Branch order matters. For a link kept from "a" that targets "b", shown "a" keeps waiting,
     * shown "b" opens the target, and shown "c" drops it. If from equals festivalId, the first
     * branch always wins.
     */
    companion object {
        /** Advance [kept] now that the shown festival is [shownId]. */
        fun step(kept: KeptLink, shownId: String?): Step = when {
            // Still on the festival the link came from: keep waiting.
            shownId == kept.from -> Step(kept, null)
            // The link's festival is shown: open its target.
            shownId == kept.open.festivalId -> Step(null, kept.open.target)
            // Neither: drop the link.
            else -> Step(null, null)
        }
    }
}
