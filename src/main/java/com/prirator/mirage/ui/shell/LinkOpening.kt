/*
 * Decides how a deep link to a set or a shared day should open, and returns a value the caller
 * acts on. Both resolvers first pick a loaded pack pair: the shown one if its pack id matches,
 * otherwise the one in held. A missing pair, set, route or day gives Browser. A match on the shown
 * pair gives OnTabs; otherwise the result is SwitchTabs only when canChoose allows that festival.
 */
package com.prirator.mirage.ui.shell

import com.prirator.mirage.core.isGatheringId
import com.prirator.mirage.core.logic.LineupSource
import com.prirator.mirage.core.logic.PackLineupLogic
import com.prirator.mirage.core.logic.ScheduleIndex
import com.prirator.mirage.data.PackPair
import com.prirator.mirage.ui.schedule.ScheduleOpenTarget
import com.prirator.mirage.ui.schedule.ScheduleRoute

/**
 * How a resolved deep link is opened, given whether its festival's data is already loaded.
 * This only decides; side effects stay with the caller.
 */
sealed interface LinkOpening {
    /** Open [target] on the festival already shown. */
    data class OnTabs(val target: ScheduleOpenTarget) : LinkOpening

    /** Switch to [festivalId], then open [target]. */
    data class SwitchTabs(val festivalId: String, val target: ScheduleOpenTarget) : LinkOpening

    /** Open on web; nothing routed in-app. */
    data object Browser : LinkOpening

    companion object {
        /**
         * Resolve a set link. [onTabs] is the pair shown now; [held] holds the other loaded pairs
         * keyed by festival id.
         */
        fun of(
            festivalId: String,
            setId: String,
            onTabs: PackPair?,
            held: Map<String, PackPair>,
            canChoose: (String) -> Boolean,
        ): LinkOpening {
            // A null onTabs makes known false, so the lookup falls through to held.
            val known = onTabs?.pack?.id == festivalId
            val pair = (if (known) onTabs else held[festivalId]) ?: return Browser
            // The index is built once and serves both the set lookup and the route lookup.
            val index = ScheduleIndex(pair.pack, pair.schedule)
            val set = index.setOrAct(setId) ?: return Browser
            val route = ScheduleRoute.forSet(set, index) ?: return Browser
            val target = ScheduleOpenTarget.Route(route)
            // canChoose is asked only when the festival is not shown, and only after the set has
            // resolved to a route.
            return when {
                known -> OnTabs(target)
                canChoose(festivalId) -> SwitchTabs(festivalId, target)
                else -> Browser
            }
        }

        /**
         * Resolve a shared-day link. When [token] is [ownShareToken], the day opens as the
         * user's own sets instead. Gathering ids always open in the browser.
         */
        fun ofDay(
            festivalId: String,
            dayId: String,
            token: String,
            url: String,
            onTabs: PackPair?,
            held: Map<String, PackPair>,
            ownShareToken: String?,
            canChoose: (String) -> Boolean,
        ): LinkOpening {
            // Gathering ids skip every lookup, even when that festival is the one shown.
            if (isGatheringId(festivalId)) return Browser
            val known = onTabs?.pack?.id == festivalId
            val pair = (if (known) onTabs else held[festivalId]) ?: return Browser
            // Unlike in of, canChoose is checked before any target is built, so a refused festival
            // never touches the index.
            if (!known && !canChoose(festivalId)) return Browser
            // A null ownShareToken never matches, so such links always take the shared-day route.
            val target: ScheduleOpenTarget = if (ownShareToken != null && ownShareToken == token) {
                // The own-sets view needs the day to exist in the index and the pack to have a
                // lineup source other than None; otherwise the whole link goes to the browser.
                val canOpenOwn = ScheduleIndex(pair.pack, pair.schedule).dayLabel(dayId) != null &&
                    PackLineupLogic.source(pair.pack, pair.schedule) != LineupSource.None
                if (!canOpenOwn) return Browser
                ScheduleOpenTarget.MySets(dayId)
            } else {
                ScheduleOpenTarget.Route(ScheduleRoute.SharedDayRoute(dayId, token, url))
            }
            // Reached only when known is true or canChoose already allowed the festival.
            return if (known) OnTabs(target) else SwitchTabs(festivalId, target)
        }
    }
}
