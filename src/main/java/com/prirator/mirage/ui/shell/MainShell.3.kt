/*
 * Routes a tapped push target into shell state. `route` first clears any open event page and
 * people state, then branches on the target kind. Each branch writes the passed-in Compose states
 * directly or launches work on the given scope. Stage and LookingForYou targets are resolved with
 * `services.push.resolve` and fed back into `route` with `skipEventChoice` set, so the nested call
 * does not choose and poll a second time. `directionPolling` is raised before each launched job
 * and lowered in `finally`, so it drops even when the job throws. Counters such as
 * `friendsListOpens`, `focusRequest` and `scheduleOpens` are incremented rather than set, so every
 * route yields a new value even when the same target repeats.
 */
package com.prirator.mirage.ui.shell

import android.content.Context
import android.os.SystemClock
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Dp
import com.prirator.mirage.AppServices
import com.prirator.mirage.core.isGatheringId
import com.prirator.mirage.core.logic.EventLabels
import com.prirator.mirage.data.MirageLink
import com.prirator.mirage.data.PackPair
import com.prirator.mirage.push.PushTarget
import com.prirator.mirage.ui.components.PeopleRequest
import com.prirator.mirage.ui.me.opensPageDirectly
import com.prirator.mirage.ui.schedule.ScheduleOpenRequest
import com.prirator.mirage.ui.schedule.ScheduleOpenTarget
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Navigate to a push target wherever the shell is.
 */
private fun route(
    services: AppServices,
    scope: CoroutineScope,
    pair: PackPair?,
    onOpenLink: (MirageLink) -> Unit,
    eventPageId: MutableState<String?>,
    people: MutableState<PeopleRequest?>,
    peopleProfile: MutableState<String?>,
    directionPolling: MutableState<Boolean>,
    direction: MutableState<PushTarget.Friend?>,
    focusStageId: MutableState<String?>,
    scheduleOpen: MutableState<ScheduleOpenRequest?>,
    stageFilterZoneId: MutableState<String?>,
    lookingForYou: MutableState<String?>,
    tab: MutableState<MirageTab>,
    friendsListOpens: MutableIntState,
    lookingForYouAt: MutableLongState,
    packPairs: State<Map<String, PackPair>>,
    focusRequest: MutableIntState,
    scheduleOpens: MutableIntState,
    heldSet: MutableState<ReminderTap.HeldFestival?>,
    shownId: String,
    context: Context,
    keptLink: MutableState<KeptLink?>,
    target: PushTarget,
    // Set when routing an already resolved target: skips choosing the event and polling again.
    skipEventChoice: Boolean,
) {
    // These three are cleared before the branch for every target, so a page or sheet from an
    // earlier route never stays open; the Event branch may set `eventPageId` again afterwards.
    eventPageId.value = null
    people.value = null
    peopleProfile.value = null
    when (target) {
        is PushTarget.Friend -> {
            // The "direction.push" wait is set before the gathering check, so it holds whether
            // direction is assigned at once or only after polling.
            services.updates.setWait("direction.push", true)

            // A nested call from a resolved Stage or LookingForYou passes `skipEventChoice` true,
            // so a Friend on a gathering then falls through to the direct assignment below.
            if (isGatheringId(target.festivalId) && !skipEventChoice) {
                chooseIfEvent(services, target.festivalId)
                directionPolling.value = true
                // `direction` is assigned only after `pollEvent` returns. If it throws, the
                // `finally` still lowers `directionPolling`, `direction` keeps its previous value,
                // and the exception stays with the scope.
                scope.launch {
                    try {
                        services.push.pollEvent(target.festivalId)
                        direction.value = target
                    } finally {
                        directionPolling.value = false
                    }
                }
                // Returning here stops the direct assignment below from setting `direction` before
                // polling has finished.
                return
            }
            direction.value = target
        }
        is PushTarget.Group ->
            select(
                focusStageId, scheduleOpen, stageFilterZoneId, lookingForYou, tab,
                MirageTab.Me,
            )
        // The tab selection runs inside the coroutine after `refreshFriendshipsRecorded`. Friends
        // is therefore selected only once that call returns, and not at all if it throws.
        PushTarget.Friendships ->
            scope.launch {
                services.refreshFriendshipsRecorded()
                select(
                    focusStageId, scheduleOpen, stageFilterZoneId, lookingForYou, tab,
                    MirageTab.Friends,
                )
            }
        is PushTarget.Stage -> {
            // Resolve the pushed stage first, then route what it resolves to.
            chooseIfEvent(services, target.festivalId)
            // The flag stays raised across `resolve` and the nested `route`, and is lowered once
            // both return or either throws.
            directionPolling.value = true
            scope.launch {
                try {
                    val resolved = services.push.resolve(target)
                    // The same states are passed on unchanged. For example, a Stage that resolves
                    // to a Friend on a gathering sets `direction` directly instead of polling
                    // again.
                    route(
                        services, scope, pair, onOpenLink, eventPageId, people, peopleProfile,
                        directionPolling, direction, focusStageId, scheduleOpen,
                        stageFilterZoneId, lookingForYou, tab, friendsListOpens, lookingForYouAt,
                        packPairs, focusRequest, scheduleOpens, heldSet, shownId, context,
                        keptLink, resolved, skipEventChoice = true,
                    )
                } finally {
                    directionPolling.value = false
                }
            }
        }
        is PushTarget.StageFilter -> {
            // `direction` is cleared so the filtered Friends list is not overlaid by an earlier
            // friend direction.
            direction.value = null
            friendsListOpens.intValue += 1
            select(
                focusStageId, scheduleOpen, stageFilterZoneId, lookingForYou, tab,
                MirageTab.Friends,
            )
            // The zone is written after `select`, which also receives `stageFilterZoneId`, so the
            // pushed zone is the value left in place.
            stageFilterZoneId.value = target.zoneId
        }
        is PushTarget.LookingForYou -> {
            // Resolve the pushed target first, then route what it resolves to.
            chooseIfEvent(services, target.festivalId)
            directionPolling.value = true
            scope.launch {
                try {
                    val resolved = services.push.resolve(target)
                    route(
                        services, scope, pair, onOpenLink, eventPageId, people, peopleProfile,
                        directionPolling, direction, focusStageId, scheduleOpen,
                        stageFilterZoneId, lookingForYou, tab, friendsListOpens, lookingForYouAt,
                        packPairs, focusRequest, scheduleOpens, heldSet, shownId, context,
                        keptLink, resolved, skipEventChoice = true,
                    )
                } finally {
                    directionPolling.value = false
                }
            }
        }
        is PushTarget.LookingForYouCard -> {
            // This branch mirrors StageFilter but clears the zone filter and records the user plus
            // a timestamp. `elapsedRealtime` is a monotonic clock, so the stamp is unaffected by
            // wall-clock changes.
            direction.value = null
            friendsListOpens.intValue += 1
            select(
                focusStageId, scheduleOpen, stageFilterZoneId, lookingForYou, tab,
                MirageTab.Friends,
            )
            stageFilterZoneId.value = null
            lookingForYou.value = target.userId
            lookingForYouAt.longValue = SystemClock.elapsedRealtime()
        }
        is PushTarget.SetReminder -> {
            direction.value = null
            // `ReminderTap.of` picks the outcome from the target, the shown pair and every known
            // pack pair. Each of the four outcomes touches different state.
            when (val tap = ReminderTap.of(target, pair, packPairs.value)) {
                is ReminderTap.Stage -> {
                    focusStageId.value = tap.stageId
                    // `focusRequest` is bumped alongside `focusStageId`, so tapping the same stage
                    // twice still produces a new request.
                    focusRequest.intValue += 1
                    select(
                        focusStageId, scheduleOpen, stageFilterZoneId, lookingForYou, tab,
                        MirageTab.Map,
                    )
                }
                is ReminderTap.SetScreen ->
                    openSchedule(
                        focusStageId, scheduleOpen, stageFilterZoneId, lookingForYou, tab,
                        scheduleOpens, ScheduleOpenTarget.Route(tap.route),
                    )
                is ReminderTap.HeldFestival -> heldSet.value = tap
                // With no outcome, the only change from this branch is the cleared direction.
                ReminderTap.Nothing -> Unit
            }
        }
        is PushTarget.SavedSetChanged -> {
            // The resolve and the decision run in a coroutine. Current time and the shown pack id
            // feed `SavedSetChangedTap.of`, with `canChoose` checking packs.
            scope.launch {
                val refresh = services.push.resolve(target)
                val opening = SavedSetChangedTap.of(
                    target,
                    refresh,
                    pair?.pack?.id,
                    services.packs::canChoose,
                    java.time.Instant.now(),
                )
                // A null opening means no navigation; `direction` and the tab are left as they
                // were. An empty string is passed where the other link branches pass the target
                // URL.
                if (opening != null) {
                    applyLinkOpening(
                        shownId, services, context, direction, heldSet, keptLink,
                        focusStageId, scheduleOpen, stageFilterZoneId, lookingForYou, tab,
                        scheduleOpens, opening, "",
                    )
                }
            }
        }
        is PushTarget.SetLink ->
            applyLinkOpening(
                shownId, services, context, direction, heldSet, keptLink, focusStageId, scheduleOpen,
                stageFilterZoneId, lookingForYou, tab, scheduleOpens, LinkOpening.of(
                    target.festivalId, target.setId, pair, packPairs.value, services.packs::canChoose,
                ), target.url,
            )
        is PushTarget.DayLink ->
            applyLinkOpening(
                shownId, services, context, direction, heldSet, keptLink, focusStageId, scheduleOpen,
                stageFilterZoneId, lookingForYou, tab, scheduleOpens, LinkOpening.ofDay(
                    target.festivalId, target.dayId, target.token, target.url, pair, packPairs.value,
                    services.savedSets.shareTokens.value[target.festivalId], services.packs::canChoose,
                ), target.url,
            )
        // The Friends tab opens unfiltered: `stageFilterZoneId` is cleared after `select`, and
        // `direction` is reset first.
        PushTarget.FriendsTab -> {
            direction.value = null
            friendsListOpens.intValue += 1
            select(
                focusStageId, scheduleOpen, stageFilterZoneId, lookingForYou, tab,
                MirageTab.Friends,
            )
            stageFilterZoneId.value = null
        }
        is PushTarget.Event -> {
            // Events whose state opens the page directly go to it; others land on Schedule or Me.
            val gathering = services.gatherings.gatherings.value.firstOrNull { it.id == target.gatheringId }
            // `state` is null when the gathering id is not in the loaded list, which sends the
            // route to the `else` branch.
            val state =
                gathering?.let {
                    EventLabels.state(
                        it, java.time.Instant.now(),
                        it.id in services.location.insideGrounds.value,
                    )
                }
            // Only a known gathering whose label state passes `opensPageDirectly` gets its page.
            // `insideGrounds` is part of that state, so the same event can route differently on
            // and off the grounds.
            if (state != null && opensPageDirectly(state)) {
                select(
                    focusStageId, scheduleOpen, stageFilterZoneId, lookingForYou, tab,
                    MirageTab.Me,
                )
                eventPageId.value = target.gatheringId
            } else {
                // The Boolean from `chooseIfEvent` picks the tab: Schedule when true, Me
                // otherwise.
                val choosing = chooseIfEvent(services, target.gatheringId)
                select(
                    focusStageId, scheduleOpen, stageFilterZoneId, lookingForYou, tab,
                    if (choosing) MirageTab.Schedule else MirageTab.Me,
                )
            }
        }
        // A tapped invite already holds the code, so it opens the linked page directly.
        is PushTarget.EventInvite -> onOpenLink(MirageLink.Event(target.code))
    }
}

// Accessors for a Dp-valued state.
private fun dpValue(state: MutableState<Dp>): Dp {
    return state.value
}

/**
 * The write replaces the whole `Dp` value, so observers of the state see a single change.
 */
private fun setDpValue(state: MutableState<Dp>, value: Dp) {
    state.value = value
}
