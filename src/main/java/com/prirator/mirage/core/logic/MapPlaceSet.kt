/*
 * Picks the stages and points of interest the map annotates for a pack, and decides whether the
 * chip strip appears. A pack counts as an event only when its id is a gathering id and it is
 * approximate. An event pack gets empty place lists and no chips; any other pack passes its own
 * lists through.
 */
package com.prirator.mirage.core.logic

import com.prirator.mirage.core.isGatheringId
import com.prirator.mirage.core.model.POI
import com.prirator.mirage.core.model.Pack
import com.prirator.mirage.core.model.Stage

/** Which place lists the map annotates, and whether it shows chips. */
data class MapPlaceSet(val stages: List<Stage>, val pois: List<POI>) {
    companion object {
        fun of(pack: Pack): MapPlaceSet = if (isEvent(pack)) {
            MapPlaceSet(stages = emptyList(), pois = emptyList())
        } else {
            MapPlaceSet(stages = pack.stages, pois = pack.pois)
        }

        /**
         * Whether the overlay chip strip shows at all. Hidden for an event pack and for an
         * approximate pack with *no* places.
         */
        fun showsChips(pack: Pack): Boolean {
            // An approximate pack with one POI and no stages still shows chips; only one with both
            // lists empty hides them.
            val hide = isEvent(pack) || (pack.isApproximate &&
                pack.stages.isEmpty() && pack.pois.isEmpty())
            return !hide
        }

        private fun isEvent(pack: Pack): Boolean = isGatheringId(pack.id) && pack.isApproximate
    }
}
