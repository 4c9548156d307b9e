/*
 * Turns a tapped saved-set alert into a navigation target. of first rejects a festival that is
 * neither on the tabs nor choosable. It then tries the set's card on the refreshed pack and falls
 * back to the My Sets day tab. setRoute and mySets each return null to hand control to the next
 * option, and a null from both makes the tap open nothing. The result is wrapped as an in-place
 * opening when the festival is already on the tabs, or as a tab switch otherwise.
 */
package com.prirator.mirage.ui.shell

import com.prirator.mirage.core.logic.ScheduleIndex
import com.prirator.mirage.core.logic.ScheduleLogic
import com.prirator.mirage.data.PackPair
import com.prirator.mirage.push.PushTarget
import com.prirator.mirage.push.SavedSetRefresh
import com.prirator.mirage.ui.schedule.ScheduleOpenTarget
import com.prirator.mirage.ui.schedule.ScheduleRoute
import java.time.Instant

/**
 * What to navigate to for a tapped [PushTarget.SavedSetChanged] alert.
 *
 * Returns null when the alert names another festival that can't be chosen. Otherwise opens
 * the set's card on the refreshed pack, falling back to the [mySets] day tab when there is
 * no refreshed pack or the set isn't on it.
 */
object SavedSetChangedTap {
    fun of(
        target: PushTarget.SavedSetChanged,
        refresh: SavedSetRefresh,
        onTabsId: String?,
        canChoose: (festivalId: String) -> Boolean,
        now: Instant,
    ): LinkOpening? {
        // A null onTabsId never equals a festival id, so having no festival on the tabs always
        // leads to a tab switch.
        val onTabs = onTabsId == target.festivalId
        // A festival already on the tabs is never passed to canChoose.
        if (!onTabs && !canChoose(target.festivalId)) return null
        val set = refresh.refreshed?.let { setRoute(it, target.setId) } ?: mySets(target.setId, refresh, now)
            ?: return null
        return if (onTabs) LinkOpening.OnTabs(set) else LinkOpening.SwitchTabs(target.festivalId, set)
    }

    /** The alerted set's card on one refreshed pack — or null when the set isn't on it. */
    private fun setRoute(pair: PackPair, setId: String): ScheduleOpenTarget? {
        val index = ScheduleIndex(pair.pack, pair.schedule)
        val set = index.setOrAct(setId) ?: return null
        return ScheduleOpenTarget.Route(ScheduleRoute.forSet(set, index))
    }

    /**
     * The My Sets tab on the day of the set as found on the held pack. Falls back to the
     * default day for [now] via [ScheduleLogic.defaultDayID] when the set isn't on the held pack.
     */
    private fun mySets(
        setId: String,
        refresh: SavedSetRefresh,
        now: Instant,
    ): ScheduleOpenTarget? {
        // The set's own day on the held pack wins. Otherwise the default day for now comes from
        // the refreshed pack, or from the held pack when nothing was refreshed. With neither pack
        // present, the result is null.
        val dayId = refresh.held
            ?.let { ScheduleIndex(it.pack, it.schedule).setOrAct(setId)?.dayId }
            ?: (refresh.refreshed ?: refresh.held)
                ?.let { ScheduleLogic.defaultDayID(it.pack, now) }
            ?: return null
        return ScheduleOpenTarget.MySets(dayId)
    }
}
