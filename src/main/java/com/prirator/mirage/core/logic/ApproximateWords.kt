/*
 * Picks the plain-language notes shown for approximate festival data. mapLines returns nothing for
 * non-approximate packs or ended festivals, only the grounds note while upcoming, and the grounds
 * note plus the sharing note while live. groundsLine uses the shorter wording only when the pack
 * has stages and its id is not a gathering id.
 */
package com.prirator.mirage.core.logic

import com.prirator.mirage.core.isGatheringId
import com.prirator.mirage.core.model.Pack

/** Plain-language notes for approximate data. These explain what you're seeing and why. */
object ApproximateWords {
    const val STAGE_TBA = "Stage to be announced"
    const val TIMES_TBA = "Times to be announced"
    const val DAY_TBA = "Day to be announced"
    const val GROUNDS =
        "Approximate grounds. Stage positions aren't available."
    const val GROUNDS_WITH_STAGES = "Approximate grounds."
    const val SHARING =
        "Friends can see each other inside the line."
    const val SETS_WATCHED = "Sets watched need stage positions."

    fun mapLines(pack: Pack, phase: FestivalPhase): List<String> {
        if (!pack.isApproximate) return emptyList()
        return when (phase) {
            FestivalPhase.Live -> listOf(groundsLine(pack), SHARING)
            FestivalPhase.Upcoming -> listOf(groundsLine(pack))
            FestivalPhase.Ended -> emptyList()
        }
    }

    /**
     * A pack with stages but a gathering id still gets GROUNDS, which says that stage positions
     * aren't available.
     */
    fun groundsLine(pack: Pack): String =
        if (pack.stages.isNotEmpty() && !isGatheringId(pack.id)) GROUNDS_WITH_STAGES else GROUNDS

    /** True for approximate festivals that haven't ended yet. */
    fun showsGrounds(approximate: Boolean, phase: FestivalPhase): Boolean =
        approximate && phase != FestivalPhase.Ended
}
