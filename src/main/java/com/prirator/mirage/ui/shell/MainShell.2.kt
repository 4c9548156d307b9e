/*
 * Drives the main shell's navigation by writing Compose state holders that the caller owns and
 * passes in. Tab switching clears the pending requests of every other tab. Opening the schedule
 * reuses that switch and then posts a request carrying a fresh id from a counter. A link opening
 * first drops any pending friend, held festival and kept link, then takes one of three routes: the
 * schedule tab, a festival switch that keeps the opening for later, or the browser. Choosing a
 * gathering only happens when the id is both a gathering id and present in the packs' current
 * list.
 */
package com.prirator.mirage.ui.shell

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.prirator.mirage.AppServices
import com.prirator.mirage.core.isGatheringId
import com.prirator.mirage.push.PushTarget
import com.prirator.mirage.ui.components.PeopleRequest
import com.prirator.mirage.ui.schedule.ScheduleOpenRequest
import com.prirator.mirage.ui.schedule.ScheduleOpenTarget
import com.prirator.mirage.data.PackStore

/**
 * Each of these small wrappers only reads or writes the current value of the one state holder it
 * is given, whether through value, intValue or longValue.
 */
private fun readTab1(state: MutableState<MirageTab>): MirageTab { return state.value }

private fun readString5(state: MutableState<String?>): String? { return state.value }

private fun readInt8(state: MutableIntState): Int { return state.intValue }

private fun readInt11(state: MutableIntState): Int { return state.intValue }

private fun readSchedule14(state: MutableState<ScheduleOpenRequest?>): ScheduleOpenRequest? { return state.value }

private fun readHeldFestival17(state: MutableState<ReminderTap.HeldFestival?>): ReminderTap.HeldFestival? { return state.value }

private fun readKeptLink20(state: MutableState<KeptLink?>): KeptLink? { return state.value }

private fun readString23(state: MutableState<String?>): String? { return state.value }

private fun readInt26(state: MutableIntState): Int { return state.intValue }

private fun readBoolean29(state: MutableState<Boolean>): Boolean { return state.value }

private fun setBoolean30(
    state: MutableState<Boolean>,
    z: Boolean,
): Unit { state.value = z }

private fun readBoolean32(state: MutableState<Boolean>): Boolean { return state.value }

private fun setBoolean33(
    state: MutableState<Boolean>,
    z: Boolean,
): Unit { state.value = z }

private fun readBoolean35(state: MutableState<Boolean>): Boolean { return state.value }

private fun setBoolean36(
    state: MutableState<Boolean>,
    z: Boolean,
): Unit { state.value = z }

private fun readBoolean38(state: MutableState<Boolean>): Boolean { return state.value }

private fun setBoolean39(
    state: MutableState<Boolean>,
    z: Boolean,
): Unit { state.value = z }

private fun readBoolean41(state: MutableState<Boolean>): Boolean { return state.value }

private fun setBoolean42(
    state: MutableState<Boolean>,
    z: Boolean,
): Unit { state.value = z }

private fun readBoolean44(state: MutableState<Boolean>): Boolean { return state.value }

private fun setBoolean45(
    state: MutableState<Boolean>,
    z: Boolean,
): Unit { state.value = z }

private fun readFriend48(state: MutableState<PushTarget.Friend?>): PushTarget.Friend? { return state.value }

private fun readBoolean51(state: MutableState<Boolean>): Boolean { return state.value }

private fun setBoolean52(
    state: MutableState<Boolean>,
    z: Boolean,
): Unit { state.value = z }

private fun readPeopleRequest54(state: MutableState<PeopleRequest?>): PeopleRequest? { return state.value }

private fun readString57(state: MutableState<String?>): String? { return state.value }

private fun readString61(state: MutableState<String?>): String? { return state.value }

private fun readLong64(state: MutableLongState): Long { return state.longValue }

private fun readBoolean68(state: MutableState<Boolean>): Boolean { return state.value }

private fun setBoolean69(
    state: MutableState<Boolean>,
    z: Boolean,
): Unit { state.value = z }

private fun readBoolean74(state: MutableState<Boolean>): Boolean { return state.value }

private fun setBoolean75(
    state: MutableState<Boolean>,
    z: Boolean,
): Unit { state.value = z }

private fun readShown77(state: MutableState<PackStore.Shown?>): PackStore.Shown? { return state.value }

private fun readString88(state: MutableState<String?>): String? { return state.value }

private fun readBoolean97(state: MutableState<Boolean>): Boolean { return state.value }

private fun setBoolean98(
    state: MutableState<Boolean>,
    z: Boolean,
): Unit { state.value = z }

private fun readString102(state: MutableState<String?>): String? { return state.value }

// Switching tabs clears the pending state of every tab other than the chosen one.
internal fun select(
    mapQuery: MutableState<String?>,
    scheduleRequest: MutableState<ScheduleOpenRequest?>,
    friendsQuery: MutableState<String?>,
    friendsSelection: MutableState<String?>,
    tabState: MutableState<MirageTab>,
    tab: MirageTab,
) {
    // For example, selecting Friends clears the map query and the schedule request but leaves the
    // friends query and selection in place.
    if (tab != MirageTab.Map) mapQuery.value = null
    if (tab != MirageTab.Schedule) scheduleRequest.value = null
    if (tab != MirageTab.Friends) {
        friendsQuery.value = null
        friendsSelection.value = null
    }
    // The tab is written only after the other tabs' pending state has been cleared.
    tabState.value = tab
}

// Chooses the gathering only when the id is a gathering id that the packs currently list.
private fun chooseIfEvent(services: AppServices, id: String): Boolean {
    // The cheap id check runs first, so an id that fails it returns false without scanning the
    // gatherings list.
    if (!isGatheringId(id)) return false
    // This reads a snapshot of the packs' current gatherings. An id that passes the check but is
    // not listed returns false and chooses nothing.
    if (services.packs.gatherings.value.any { it.id == id }) {
        services.packs.choose(id)
        return true
    }
    return false
}

/**
 * Switches to the schedule tab and posts a new open request for the target.
 */
private fun openSchedule(
    mapQuery: MutableState<String?>,
    scheduleRequest: MutableState<ScheduleOpenRequest?>,
    friendsQuery: MutableState<String?>,
    friendsSelection: MutableState<String?>,
    tabState: MutableState<MirageTab>,
    scheduleCounter: MutableIntState,
    target: ScheduleOpenTarget,
) {
    // Selecting Schedule leaves scheduleRequest untouched, so the assignment below is the only
    // write to it here.
    select(mapQuery, scheduleRequest, friendsQuery, friendsSelection, tabState, MirageTab.Schedule)
    // The counter goes up before it is read, so each request gets a new id. For example, a counter
    // of 3 becomes 4, and the request carries id 4, even when the target is the same as last time.
    scheduleCounter.intValue += 1
    scheduleRequest.value = ScheduleOpenRequest(id = scheduleCounter.intValue, target = target)
}

// Clears the pending friend, held festival and kept link before applying the new opening.
private fun applyLinkOpening(
    link: String,
    services: AppServices, context: Context,
    friendState: MutableState<PushTarget.Friend?>,
    heldFestivalState: MutableState<ReminderTap.HeldFestival?>,
    keptLinkState: MutableState<KeptLink?>,
    mapQueryState: MutableState<String?>,
    scheduleRequestState: MutableState<ScheduleOpenRequest?>,
    friendsQueryState: MutableState<String?>,
    friendsSelectionState: MutableState<String?>,
    tabState: MutableState<MirageTab>,
    scheduleCounterState: MutableIntState,
    opening: LinkOpening,
    url: String,
) {
    // These three are cleared on every route, so a stale friend, festival or kept link can never
    // outlive a new opening.
    friendState.value = null
    heldFestivalState.value = null
    keptLinkState.value = null
    // The when covers the three opening kinds. Only SwitchTabs leaves a kept link set afterwards.
    when (opening) {
        is LinkOpening.OnTabs ->
            openSchedule(mapQueryState, scheduleRequestState, friendsQueryState, friendsSelectionState, tabState, scheduleCounterState, opening.target)
        // Remembers the opening against the link it came from, then switches to the link's festival.
        is LinkOpening.SwitchTabs -> {
            // The link and its opening are stored before the festival is chosen, so the kept link
            // is already in place when the choice takes effect.
            keptLinkState.value = KeptLink(link, opening)
            services.packs.choose(opening.festivalId)
        }
        // This route uses the url parameter, not link, and changes no tab state.
        LinkOpening.Browser -> openInBrowser(context, url)
    }
}
