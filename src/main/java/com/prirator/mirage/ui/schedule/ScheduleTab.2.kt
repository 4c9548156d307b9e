/*
 * Builds the schedule screen for one pack by deriving lookups from the pack, schedule, friends,
 * positions and watched sets, then keeping per-pack UI state such as the selected day, kind
 * filter, filter panel, active part and a stack of encoded routes. That state and its setters go
 * into a ScheduleContext, which ScheduleNavigation receives along with the decoded top route. At
 * the root, ScheduleNavigation gets ScheduleContent as its trailing content. An incoming
 * openRequest rewrites the route stack or the part. Back pops the stack until it is empty, then
 * falls through to closeAtRoot.
 */
package com.prirator.mirage.ui.schedule

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import com.prirator.mirage.core.WatchedSet
import com.prirator.mirage.core.isGatheringId
import com.prirator.mirage.core.logic.LineupByTime
import com.prirator.mirage.core.logic.LineupSource
import com.prirator.mirage.core.logic.PackLineupLogic
import com.prirator.mirage.core.logic.ScheduleIndex
import com.prirator.mirage.core.logic.ScheduleLogic
import com.prirator.mirage.core.model.Coordinate
import com.prirator.mirage.core.model.FestivalSummary
import com.prirator.mirage.core.model.FriendPosition
import com.prirator.mirage.core.model.Pack
import com.prirator.mirage.core.model.SavedDayShare
import com.prirator.mirage.core.model.Schedule
import com.prirator.mirage.core.model.SetKind
import com.prirator.mirage.data.Friend
import com.prirator.mirage.data.PackStore
import java.io.File
import java.time.Instant
import java.time.ZoneId

@Composable
fun ScheduleScreen(
    pack: Pack,
    schedule: Schedule,
    friends: List<Friend>,
    positions: List<FriendPosition>,
    watched: List<WatchedSet>,
    userCoordinate: Coordinate?,
    isOnGrounds: Boolean,
    now: Instant,
    ageOf: (FriendPosition) -> Double?,
    ageNow: Instant,
    assetFile: (String) -> File?,
    onShowOnMap: (String) -> Unit,
    savedBy: Map<String, List<String>> = emptyMap(),
    onPushedChange: (Boolean) -> Unit = {},
    ended: Boolean = false,
    groundsLine: Boolean = false,
    badge: String? = null,
    startsLine: String? = null,
    phase: PackStore.Phase? = if (ended) PackStore.Phase.Ended else PackStore.Phase.Live,
    openRequest: ScheduleOpenRequest? = null,
    closeAtRoot: (() -> Unit)? = null,
    event: (@Composable () -> Unit)? = null,
    onOpenFestivals: (() -> Unit)? = null,
    atElsewhere: FestivalSummary? = null,
    onShowElsewhere: ((String) -> Unit)? = null,
) {
    // The index is rebuilt only when the pack or schedule instance changes, not on every clock
    // tick or position update.
    val index = remember(pack, schedule) { ScheduleIndex(pack, schedule) }
    val friendsById = remember(friends) { friends.associateBy { it.id } }
    val friendsByZone = remember(positions) { ScheduleLogic.groupFriendsByZone(positions) }
    // Only entries flagged as watched are kept, keyed by set id, so a later duplicate id replaces
    // an earlier one.
    val watchedById = remember(watched) { watched.filter { it.watched }.associateBy { it.set.id } }
    // The source is recomputed on every recomposition because it is not wrapped in remember.
    val source = PackLineupLogic.source(pack, schedule)
    val actDays = remember(pack.lineup) { pack.lineup?.let { PackLineupLogic.days(it) } ?: emptyList() }
    val dayIds = lineupDayIds(source, pack, actDays)

    // Opens on today's lineup day when there is one, else the first day.
    fun defaultDay(): String? {
        val ids = lineupDayIds(source, pack, actDays)
        // The local date in the system zone is rendered as an ISO yyyy-MM-dd string, so it only
        // matches day ids that use that same text form.
        val today = now.atZone(ZoneId.systemDefault()).toLocalDate().toString()
        return ids.firstOrNull { it == today } ?: ids.firstOrNull()
    }

    // The saveable state is keyed by pack.id, so switching packs discards the old selection and
    // re-runs defaultDay.
    var selectedDayId by rememberSaveable(pack.id) { mutableStateOf(defaultDay()) }
    // Keep the chosen day while it still exists in the lineup, else fall back to the default day.
    LaunchedEffect(pack.id, dayIds) {
        selectedDayId = keptDayId(selectedDayId, dayIds, ::defaultDay)
    }

    var kindFilterName by rememberSaveable(pack.id) { mutableStateOf<String?>(null) }
    // A saved name that matches no SetKind entry yields null, which means no kind filter.
    val kind = kindFilterName?.let { name -> SetKind.entries.firstOrNull { it.name == name } }

    var filterOpen by rememberSaveable(pack.id) { mutableStateOf(false) }

    // Encoded routes pushed on top of the schedule root.
    var routeStack by rememberSaveable(pack.id) { mutableStateOf(emptyList<String>()) }
    // The effect is keyed on the boolean rather than the stack, so onPushedChange fires once at
    // start and then only when the stack flips between empty and non-empty.
    DisposableEffect(routeStack.isNotEmpty()) {
        onPushedChange(routeStack.isNotEmpty())
        onDispose { }
    }

    val lineupListState = rememberLazyListState()
    val mySetsListState = rememberLazyListState()
    val friendsListState = rememberLazyListState()

    // Both conditions must hold, so ended forces non-live even when phase is passed explicitly as
    // Live.
    val isLive = phase == PackStore.Phase.Live && !ended
    val nowAndNext = remember(index, userCoordinate, isOnGrounds, now, isLive, source) {
        // Without a live phase or any lineup source, the list is empty and no ScheduleLogic work
        // is done.
        if (isLive && source != LineupSource.None) {
            ScheduleLogic.nowAndNext(index, userCoordinate, isOnGrounds, now)
        } else {
            emptyList()
        }
    }
    // Now-and-next counts as available only for a PackLineup source, even if other sources
    // produced entries.
    val hasNowAndNext = source == LineupSource.PackLineup && nowAndNext.isNotEmpty()
    val isGathering = isGatheringId(pack.id)
    val showMySets = !isGathering
    val parts = availableScheduleParts(phase, source, hasNowAndNext, showMySets)
    // The part is stored by enum name so it survives recreation, starting from the first available
    // part.
    var partName by rememberSaveable(pack.id) { mutableStateOf(parts.first().name) }
    // The saved part is never used directly; it always passes through activeSchedulePart together
    // with the current phase, source and availability flags.
    val part = activeSchedulePart(SchedulePart.valueOf(partName), phase, source, hasNowAndNext, showMySets)

    val dayLineup = remember(pack, schedule, selectedDayId, kind) {
        ScheduleLogic.lineup(pack, schedule, selectedDayId, kind)
    }
    val orderedStages = remember(dayLineup, userCoordinate, isOnGrounds, isLive) {
        LineupByTime.orderedStages(dayLineup, userCoordinate, isOnGrounds, isLive)
    }
    val timeLineup = remember(pack, schedule, selectedDayId, kind) {
        LineupByTime.lineup(pack, schedule, selectedDayId, kind)
    }

    var pendingMySetsDayId by remember { mutableStateOf<String?>(null) }
    var loadedSharedDay by remember { mutableStateOf<Pair<ScheduleRoute.SharedDayRoute, SavedDayShare>?>(null) }

    // Keying on the request id means recomposition with the same request does nothing, while a new
    // id re-applies it. A Route target replaces the whole stack with that single route. MySets
    // clears the stack, switches part and leaves a day id for the content to consume.
    LaunchedEffect(openRequest?.id) {
        val request = openRequest ?: return@LaunchedEffect
        loadedSharedDay = null
        when (val target = request.target) {
            is ScheduleOpenTarget.Route -> routeStack = listOf(target.route.encode())
            is ScheduleOpenTarget.MySets -> {
                routeStack = emptyList()
                partName = "MySets"
                pendingMySetsDayId = target.dayId
            }
        }
    }

    // Dropping the cached shared day on return to the root keeps a stale result from appearing on
    // the next shared-day route.
    LaunchedEffect(routeStack.isEmpty()) {
        if (routeStack.isEmpty()) loadedSharedDay = null
    }

    // Pops one route, or closes the screen when already at the root.
    fun back() {
        // At the root with no closeAtRoot callback, back does nothing.
        if (routeStack.isEmpty()) closeAtRoot?.invoke() else routeStack = routeStack.dropLast(1)
    }

    // System back is intercepted only while routes are pushed, so at the root it reaches whatever
    // handles back outside this screen.
    BackHandler(routeStack.isNotEmpty()) { back() }

    // Gathering packs never show who saved a set.
    val visibleSavedBy = if (!isGathering) savedBy else emptyMap()
    // The replace callback drops the top route before appending, so on an empty stack it behaves
    // like a push. The final flag tells children whether back at the root can close the screen.
    val context = ScheduleContext(
        pack,
        index,
        phase,
        now,
        friendsById,
        friendsByZone,
        visibleSavedBy,
        watchedById,
        userCoordinate,
        isOnGrounds,
        ageOf,
        ageNow,
        assetFile,
        part,
        { partName = it.name },
        { routeStack = routeStack + it.encode() },
        ::back,
        onShowOnMap,
        { routeStack = routeStack.dropLast(1) + it.encode() },
        closeAtRoot != null,
    )
    // Only the top entry is decoded, and it is null at the root.
    val route = routeStack.lastOrNull()?.let { ScheduleRoute.decode(it) }

    // The shared-day cache and its setter are passed down so a loaded share is stored as a route
    // and share pair here.
    ScheduleNavigation(
        route,
        context,
        loadedSharedDay,
        { r, s -> loadedSharedDay = r to s },
    ) {
        // The root content receives each piece of state with a setter lambda, so changes flow back
        // into the saveable state above.
        ScheduleContent(
            source,
            pack,
            badge,
            startsLine,
            groundsLine,
            lineupListState,
            event,
            onOpenFestivals,
            atElsewhere,
            onShowElsewhere,
            index,
            userCoordinate,
            isOnGrounds,
            now,
            isLive,
            part,
            context,
            parts,
            nowAndNext,
            mySetsListState,
            actDays,
            friendsListState,
            selectedDayId,
            { selectedDayId = it },
            filterOpen,
            { filterOpen = it },
            orderedStages,
            dayLineup,
            timeLineup,
            kind,
            { kindFilterName = it },
            pendingMySetsDayId,
            { pendingMySetsDayId = it },
        )
    }
}
