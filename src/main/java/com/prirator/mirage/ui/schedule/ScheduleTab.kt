/*
 * Builds the schedule tab for one festival pack by collecting the app-wide state flows (friends,
 * positions, saved entries, stats, location, gatherings) and passing snapshots of them to
 * ScheduleScreen. Two clocks run side by side: a 30-second ticker drives the time labels, while
 * friend ages are measured against an elapsed time refreshed only when positions, the anchor count
 * or the age tick change. The pack's phase picks the start chip, the start line and whether the
 * grounds are shown. Gathering packs also get an event page, and the navigation callbacks pass
 * through unchanged.
 */
package com.prirator.mirage.ui.schedule

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.prirator.mirage.LocalAppServices
import com.prirator.mirage.core.isGatheringId
import com.prirator.mirage.core.logic.ApproximateWords
import com.prirator.mirage.core.logic.FestivalTimeLabels
import com.prirator.mirage.core.model.FestivalSummary
import com.prirator.mirage.core.model.FriendPosition
import com.prirator.mirage.data.PackPair
import com.prirator.mirage.data.PackStore
import com.prirator.mirage.ui.components.rememberAgeTick
import com.prirator.mirage.ui.events.page.EventPage
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.delay
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import com.prirator.mirage.core.WatchedSet
import com.prirator.mirage.core.logic.LineupByTime
import com.prirator.mirage.core.logic.LineupSource
import com.prirator.mirage.core.logic.PackLineupLogic
import com.prirator.mirage.core.logic.ScheduleIndex
import com.prirator.mirage.core.logic.ScheduleLogic
import com.prirator.mirage.core.model.Coordinate
import com.prirator.mirage.core.model.Pack
import com.prirator.mirage.core.model.SavedDayShare
import com.prirator.mirage.core.model.Schedule
import com.prirator.mirage.core.model.SetKind
import com.prirator.mirage.data.Friend
import java.io.File
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.ui.Modifier
import com.prirator.mirage.core.logic.ActDay
import com.prirator.mirage.core.model.PackLineup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Event
import androidx.compose.material3.Text
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.prirator.mirage.core.logic.DayLineup
import com.prirator.mirage.core.logic.StageLineupGroup
import com.prirator.mirage.core.logic.StageNowNext
import com.prirator.mirage.core.logic.TimeLineup
import com.prirator.mirage.core.logic.asSet
import com.prirator.mirage.core.model.Act
import com.prirator.mirage.core.model.FestivalSet
import com.prirator.mirage.core.model.Stage
import com.prirator.mirage.ui.components.EmptyState
import com.prirator.mirage.ui.components.LocalBottomBarInset
import com.prirator.mirage.ui.glass.mirageGlassScrollTracking
import com.prirator.mirage.ui.theme.MirageColors
import com.prirator.mirage.ui.theme.MirageType
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import com.prirator.mirage.ui.glass.GlassStyle
import com.prirator.mirage.ui.glass.mirageGlass
import com.prirator.mirage.ui.shell.AtElsewhereBar
import com.prirator.mirage.ui.shell.EndedBadge
import com.prirator.mirage.ui.shell.FestivalTitleButton
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import com.prirator.mirage.core.logic.NextSavedSet
import androidx.compose.foundation.border
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import com.prirator.mirage.core.logic.ScheduleFormatters
import com.prirator.mirage.ui.components.GlassCard
import java.util.Locale
import com.prirator.mirage.core.model.Artist
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import com.prirator.mirage.core.TimeSpan
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.layout.Placeable
import com.prirator.mirage.ui.theme.MirageShapes
import com.prirator.mirage.ui.components.LazyScreenScaffold
import androidx.compose.runtime.MutableState
import com.prirator.mirage.MeResult
import com.prirator.mirage.core.model.Gathering
import com.prirator.mirage.data.FriendsSavedSetsStore

/**
 * 30 seconds, so the start chip and the event page can lag the wall clock by up to this much.
 */
private const val SCHEDULE_TICK_MS = 30_000L

@Composable
fun ScheduleTab(
    pair: PackPair,
    phase: PackStore.Phase,
    onShowOnMap: (String) -> Unit,
    /** Reports when a detail sheet is pushed. */
    onPushedChange: (Boolean) -> Unit = {},
    /** Optional request to open an entry, passed on to the schedule screen. */
    openRequest: ScheduleOpenRequest? = null,
    /** Called when the schedule closes back to its root. */
    closeAtRoot: (() -> Unit)? = null,
    /** Opens the festival list, when available. */
    onOpenFestivals: (() -> Unit)? = null,
    /** Another festival to cross-link to, if any. */
    atElsewhere: FestivalSummary? = null,
    /** Handles a tap on the cross-link to another festival. */
    onShowElsewhere: ((String) -> Unit)? = null,
) {
    // Every collectAsState below subscribes to its flow for as long as this tab stays composed,
    // and any emission recomposes the tab.
    val services = LocalAppServices.current
    val friends by services.groups.friends.collectAsState()
    val positions by services.friends.positions.collectAsState()
    val heldByPack by services.friendsSaved.held.collectAsState()
    val anchorCount by services.friends.anchorCount.collectAsState()
    val stats by services.meStats.collectAsState()
    val myCoordinate by services.location.coordinate.collectAsState()
    val onGrounds by services.location.isOnGrounds.collectAsState()
    val gathering by services.gatherings.gatherings.collectAsState()

    // Clock that advances every SCHEDULE_TICK_MS for the time-derived labels.
    var now by remember { mutableStateOf(Instant.now()) }
    // Keyed on Unit, so the loop starts once when the tab enters composition and is cancelled when
    // it leaves; the first update comes only after one full delay.
    LaunchedEffect(Unit) {
        while (true) {
            delay(SCHEDULE_TICK_MS)
            now = Instant.now()
        }
    }
    // Recomputed whenever the age tick, anchor count or positions change.
    val recomposeTick = rememberAgeTick()
    // Because elapsedNowMs keeps the same value between key changes, ageOf below is rebuilt only
    // then, and ScheduleScreen gets a new lambda only when ages can actually differ.
    val elapsedNowMs = remember(recomposeTick, anchorCount, positions) { services.friends.elapsedNowMs() }
    // Captured on the same keys as elapsedNowMs so the relative ages agree with each other.
    val instant = remember(recomposeTick, anchorCount, positions) { Instant.now() }
    val ageOf: (FriendPosition) -> Double = remember(elapsedNowMs) {
        { position -> services.friends.ageSeconds(position, elapsedNowMs) }
    }

    // ZoneId.of throws DateTimeException when the pack's time zone string is not a valid zone id.
    val scheduleZone = ZoneId.of(pair.pack.timeZone)
    // A pack with no stats entry yields an empty watched list; likewise a pack with nothing held
    // yields an empty savedBy map.
    val watched = stats[pair.pack.id]?.watched ?: emptyList()
    val friendPositions = remember(positions) { positions.values.toList() }
    val held = heldByPack[pair.pack.id]
    val savedBy = held?.savedBy ?: emptyMap()

    // The event page keeps its saved state, such as an open lineup editor, when its first lineup
    // moves it into the lineup list.
    val eventPages = rememberSaveableStateHolder()
    // A gathering pack shows the event page of the gathering with the same id.
    val gatheringEvent = if (isGatheringId(pair.pack.id)) {
        gathering.firstOrNull { it.id == pair.pack.id }
    } else {
        null
    }

    val schedule = pair.schedule
    val packSnapshot = pair.pack
    val cohort = friends
    val coordinate = myCoordinate
    val tick = now

    // True for Upcoming and Ended, false only while Live.
    val showsPlan = phase != PackStore.Phase.Live
    val showsGrounds = ApproximateWords.showsGrounds(packSnapshot.isApproximate, phase.festivalPhase)
    // Only Upcoming depends on the ticking clock, so its chip is recomputed every 30 seconds; Live
    // and Ended are fixed words.
    val startChip = when (phase) {
        PackStore.Phase.Live -> "Live"
        PackStore.Phase.Ended -> "Ended"
        PackStore.Phase.Upcoming -> FestivalTimeLabels.startChip(packSnapshot.startsAt, scheduleZone, tick)
    }
    // Unlike the chip, the starts line does not take the clock, so it only changes with the pack's
    // start time or zone.
    val startsLine = if (phase == PackStore.Phase.Upcoming) {
        FestivalTimeLabels.startsLine(packSnapshot.startsAt, scheduleZone)
    } else {
        null
    }

    val openRequestValue = openRequest

    ScheduleScreen(
        pack = packSnapshot,
        schedule = schedule,
        friends = cohort,
        positions = friendPositions,
        watched = watched,
        userCoordinate = coordinate,
        isOnGrounds = onGrounds,
        now = tick,
        ageOf = ageOf,
        ageNow = instant,
        onShowOnMap = onShowOnMap,
        savedBy = savedBy,
        onPushedChange = onPushedChange,
        ended = showsPlan,
        groundsLine = showsGrounds,
        badge = startChip,
        startsLine = startsLine,
        phase = phase,
        event = gatheringEvent?.let { gathering ->
            {
                // Reads the ticking clock state directly, so the event page refreshes on the same
                // 30-second beat as the chip.
                eventPages.SaveableStateProvider(gathering.id) { EventPage(gathering, now) }
            }
        },
        assetFile = remember(services) { { key -> services.packs.assetFile(key) } },
        onOpenFestivals = onOpenFestivals,
        atElsewhere = atElsewhere,
        openRequest = openRequestValue,
        closeAtRoot = closeAtRoot,
        onShowElsewhere = onShowElsewhere,
    )
}

/*
 * Builds the schedule screen for one pack by deriving lookups from the pack, schedule, friends,
 * positions and watched sets, then keeping per-pack UI state such as the selected day, kind
 * filter, filter panel, active part and a stack of encoded routes. That state and its setters go
 * into a ScheduleContext, which ScheduleNavigation receives along with the decoded top route. At
 * the root, ScheduleNavigation gets ScheduleContent as its trailing content. An incoming
 * openRequest rewrites the route stack or the part. Back pops the stack until it is empty, then
 * falls through to closeAtRoot.
 */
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
    ageOf: (FriendPosition) -> Double,
    ageNow: Instant,
    assetFile: (String) -> File?,
    onShowOnMap: (String) -> Unit,
    savedBy: Map<String, List<String>> = emptyMap(),
    onPushedChange: (Boolean) -> Unit = {},
    ended: Boolean = false,
    groundsLine: Boolean = false,
    badge: String? = null,
    startsLine: String? = null,
    phase: PackStore.Phase = if (ended) PackStore.Phase.Ended else PackStore.Phase.Live,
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
    fun defaultDay(): String {
        val ids = lineupDayIds(source, pack, actDays)
        // The local date in the system zone is rendered as an ISO yyyy-MM-dd string, so it only
        // matches day ids that use that same text form.
        val today = now.atZone(ZoneId.systemDefault()).toLocalDate().toString()
        return ids.firstOrNull { it == today } ?: ids.firstOrNull().orEmpty()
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

/*
 * Builds the schedule screen for one festival pack, choosing between a no-lineup view and a header
 * plus part switcher whose body shows the Now, Lineup, My Sets or Friends part. Selected day, kind
 * filter, expansion and highlight are kept as local Compose state, and their setters are handed
 * down as lambdas, so child parts never own them. Day lineups are memoized from the pack sets, the
 * schedule index and the pack days. A local stack drives back handling and reports nesting to the
 * host through onNestedChange.
 */
/**
 * The schedule root below the routes: the no-lineup screen, or the header, part switcher and the
 * selected part; selections live in ScheduleScreen and come back through the setters.
 */
@Composable
private fun ScheduleContent(
    source: LineupSource,
    pack: Pack,
    badge: String?,
    startsLine: String?,
    groundsLine: Boolean,
    lineupListState: LazyListState,
    event: (@Composable () -> Unit)?,
    onOpenFestivals: (() -> Unit)?,
    atElsewhere: FestivalSummary?,
    onShowElsewhere: ((String) -> Unit)?,
    index: ScheduleIndex,
    location: Coordinate?,
    locationFresh: Boolean,
    now: Instant,
    showNextSet: Boolean,
    part: SchedulePart,
    context: ScheduleContext,
    parts: List<SchedulePart>,
    nowNext: List<StageNowNext>,
    mySetsListState: LazyListState,
    packDays: List<ActDay>,
    friendsListState: LazyListState,
    selectedDay: String,
    onSelectDay: (String) -> Unit,
    expanded: Boolean,
    onExpanded: (Boolean) -> Unit,
    orderedStages: List<StageLineupGroup>,
    dayLineup: DayLineup,
    timeLineup: TimeLineup,
    kindFilter: SetKind?,
    onKindFilterName: (String?) -> Unit,
    pendingMySetsDayId: String?,
    onPendingMySetsDayId: (String?) -> Unit,
) {
    val services = LocalAppServices.current
    // Each part keeps its own list state here, so switching parts and coming back restores that
    // part's scroll position.
    val nowListState = rememberLazyListState()

    if (source == LineupSource.None) {
        NoLineupContent(pack, badge, startsLine, groundsLine, lineupListState, event, onOpenFestivals, atElsewhere, onShowElsewhere)
    } else {
            // A pack with no saved entry is treated as an empty set, so nextSaved can still be
            // computed.
            val savedByPack by services.savedSets.saved.collectAsState()
            val saved = savedByPack[pack.id] ?: emptySet()
            // Returns null when showNextSet is off; otherwise it is recalculated whenever saved
            // sets, location, its freshness or now change.
            val nextSaved = remember(index, saved, location, locationFresh, now, showNextSet, source) {
                if (showNextSet && source != LineupSource.None) {
                    LineupByTime.yourNextSet(index, saved, location, locationFresh, now)
                } else {
                    null
                }
            }
            Column(Modifier.fillMaxSize().statusBarsPadding()) {
                ScheduleRootHeader(
                    part,
                    badge,
                    startsLine,
                    { context.push(ScheduleRoute.Search) },
                    pack.name,
                    onOpenFestivals,
                    atElsewhere,
                    onShowElsewhere,
                )
                SchedulePartSwitch(parts, part, context.selectPart)
                // weight(1f) gives the part body all the height left below the header and the part
                // switch.
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    when (part) {
                        SchedulePart.Now -> NowPart(context, nextSaved, nowNext, nowListState)
                        // Pack-lineup sources list the acts of the chosen day, while schedule
                        // sources get the memoized day and time lineups plus the kind filter.
                        SchedulePart.Lineup -> if (source == LineupSource.PackLineup) {
                            PackLineupPart(
                                context,
                                packDays,
                                selectedDay,
                                expanded,
                                lineupListState,
                                onSelectDay,
                                onExpanded,
                                event,
                            )
                        } else {
                            LineupPart(
                                context,
                                orderedStages,
                                dayLineup,
                                timeLineup,
                                selectedDay,
                                kindFilter,
                                expanded,
                                lineupListState,
                                onSelectDay,
                                { onKindFilterName(it?.name) },
                                onExpanded,
                                event,
                            )
                        }
                        // The callback clears the pending day once MySetsPart has opened it.
                        SchedulePart.MySets -> MySetsPart(context, pendingMySetsDayId, { onPendingMySetsDayId(null) })
                        SchedulePart.Friends -> FriendSetsPart(context, context.savedBy)
                    }
                }
            }
    }
}

/** The schedule-sourced lineup: lineupPart's rows in one list, with the stage rail following the scroll. */
@Composable
private fun LineupPart(
    context: ScheduleContext,
    stageGroups: List<StageLineupGroup>,
    dayLineup: DayLineup,
    timeLineup: TimeLineup,
    selectedDay: String,
    kind: SetKind?,
    byTime: Boolean,
    listState: LazyListState,
    onSelectDay: (String) -> Unit,
    onSelectKind: (SetKind?) -> Unit,
    onSelectMode: (Boolean) -> Unit,
    event: (@Composable () -> Unit)?,
) {
    val pack = context.pack
    val scope = rememberCoroutineScope()
    val showStageRail = !byTime && stageGroups.size > 1
    // List index of each stage heading, counted past the day picker, mode switch, kind filter and rail.
    val stageIndexById = remember(pack.days.isNotEmpty(), showStageRail, stageGroups) {
        val map = LinkedHashMap<String, Int>(stageGroups.size)
        var i = (if (pack.days.isNotEmpty()) 1 else 0) + 2 + (if (showStageRail) 1 else 0)
        stageGroups.forEach { group -> map[group.stage.id] = i.also { i += 1 + group.sets.size } }
        map
    }
    val selectedStage = remember(stageIndexById) {
        derivedStateOf { stageIndexById.entries.lastOrNull { it.value <= listState.firstVisibleItemIndex }?.key }
    }
    LazyColumn(
        state = listState,
        modifier = Modifier.fillMaxSize().mirageGlassScrollTracking(listState),
        contentPadding = PaddingValues(start = 20.dp, top = 4.dp, end = 20.dp, bottom = 28.dp + LocalBottomBarInset.current),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        lineupPart(
            pack, showStageRail, byTime, selectedDay, dayLineup, timeLineup, stageGroups, kind, selectedStage,
            onSelectDay, onSelectMode, onSelectKind, scope, listState, stageIndexById,
            context.phase == PackStore.Phase.Live, context, event,
        )
    }
}

/** The pack-lineup (acts) lineup of the chosen day, by stage or by time. */
@Composable
private fun PackLineupPart(
    context: ScheduleContext,
    days: List<ActDay>,
    selectedDay: String,
    timeMode: Boolean,
    listState: LazyListState,
    onSelectDay: (String) -> Unit,
    onModeChange: (Boolean) -> Unit,
    event: (@Composable () -> Unit)?,
) {
    val scope = rememberCoroutineScope()
    val day = days.firstOrNull { it.id == selectedDay }
    val lineup = remember(day) { day?.let { LineupByTime.actLineup(it) } }
    // Time order only means something when some act has a time.
    val canSwitchMode = lineup != null && lineup.sets.isNotEmpty()
    val showDayPicker = days.isNotEmpty()
    val showStageRail = day != null && !(timeMode && canSwitchMode) && day.stages.size > 1
    val stageIndex = remember(day, showDayPicker, canSwitchMode, showStageRail) {
        val map = LinkedHashMap<String, Int>()
        var i = (if (showDayPicker) 1 else 0) + (if (canSwitchMode) 1 else 0) + (if (showStageRail) 1 else 0)
        day?.stages?.forEach { group -> map[group.stage?.id ?: "none"] = i.also { i += 1 + group.acts.size } }
        map
    }
    val selectedStageId = remember(stageIndex) {
        derivedStateOf { stageIndex.entries.lastOrNull { it.value <= listState.firstVisibleItemIndex }?.key }
    }
    LazyColumn(
        state = listState,
        modifier = Modifier.fillMaxSize().mirageGlassScrollTracking(listState),
        contentPadding = PaddingValues(start = 20.dp, top = 4.dp, end = 20.dp, bottom = 28.dp + LocalBottomBarInset.current),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        packLineupItems(
            showDayPicker, day, event, canSwitchMode, showStageRail, timeMode, lineup, days,
            onSelectDay, onModeChange, scope, listState, stageIndex, selectedStageId, context,
        )
    }
}

@Composable
internal fun ScheduleContext.SetListRow(set: FestivalSet) = SetRow(set, this)

@Composable
private fun ScheduleSetRow(set: FestivalSet, context: ScheduleContext) = SetRow(set, context)

/** An act of the pack lineup, as the set the index holds for it, else the act itself. */
@Composable
private fun ScheduleActRow(act: Act, context: ScheduleContext) =
    SetRow(context.index.setsById[act.id] ?: act.asSet(), context)

@Composable
private fun LineupStageHeading(name: String, stage: Stage?, distance: String? = null) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(name, style = MirageType.heading, color = MirageColors.textPrimary, modifier = Modifier.weight(1f))
        if (stage != null && distance != null) {
            Text(distance, style = MirageType.detail, color = MirageColors.textSecondary)
        }
    }
}

@Composable
private fun LineupTbaHeading() {
    Text(
        "Time TBA",
        fontWeight = FontWeight.SemiBold,
        color = MirageColors.textSecondary,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
    )
}

@Composable
private fun NowEmptyState() {
    EmptyState(Icons.Rounded.Event, "Nothing is on right now.", null)
}

/*
 * Builds the schedule tab's header from the selected part plus optional festival, elsewhere, badge
 * and start-line data, which the caller passes in already resolved. Each optional row appears only
 * when its inputs are non-null. The only action handled here is search; all other taps go back
 * through the callbacks.
 */
// Header of the schedule tab: lays out the festival and elsewhere bars, the title row with
// the search button, and the optional badges.

@Composable
private fun ScheduleRootHeader(
    part: SchedulePart,
    badge: String?,
    startsLine: String?,
    onSearch: () -> Unit,
    festivalName: String,
    onOpenFestivals: (() -> Unit)?,
    atElsewhere: FestivalSummary?,
    onShowElsewhere: ((String) -> Unit)?,
) {
    // Because this `when` is used as an expression with no else branch, adding a new SchedulePart
    // value will not compile until it gets a title here.
    val title = when (part) {
        SchedulePart.Now -> "Now and next"
        SchedulePart.Lineup -> "Lineup"
        SchedulePart.MySets -> "My sets"
        SchedulePart.Friends -> "Friends"
    }

    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(top = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The festival row exists only when a festival-switch callback is given, and in that case
        // the badge sits beside the festival name rather than in the title row.
        if (onOpenFestivals != null) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // With fill = false, a long festival name can shrink to leave room for the badge,
                // but a short one does not stretch to fill the row.
                FestivalTitleButton(name = festivalName, onClick = onOpenFestivals, modifier = Modifier.weight(1f, fill = false))
                badge?.let { EndedBadge(text = it) }
            }
        }

        // Both values are required, because the bar's tap hands the elsewhere festival's id to
        // onShowElsewhere.
        if (atElsewhere != null && onShowElsewhere != null) {
            AtElsewhereBar(
                festivalName = atElsewhere.name,
                onShow = { onShowElsewhere(atElsewhere.id) },
            )
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1 gives the title all the width left over, which keeps the search button at
            // the row's end and cuts long titles off with an ellipsis.
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                style = MirageType.title,
                color = MirageColors.textPrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
            )
            Box(
                modifier = Modifier.size(40.dp).mirageGlass(CircleShape, GlassStyle.button, tag = "schedule_search_button").clickable(role = Role.Button) { onSearch() },
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Rounded.Search, contentDescription = "Search", tint = MirageColors.textPrimary, modifier = Modifier.size(20.dp))
            }
            if (badge != null && onOpenFestivals == null) EndedBadge(text = badge)
        }
        // The start line is optional and goes below the title in the secondary text colour.
        if (startsLine != null) {
            Text(text = startsLine, style = MirageType.body, color = MirageColors.textSecondary)
        }
    }

}

/*
 * Draws the schedule screen's pill-shaped part switcher and the list for the Now part.
 * SchedulePartSwitch reads the bar's width from BoxWithConstraints and hands it to a custom
 * measure policy, which either gives the tabs equal widths or lets them keep their natural widths
 * and scroll. Tapping a tab only reports the part through onSelect, so the caller holds the
 * selection and passes it back in. NowPart turns the saved-set summary and the per-stage list into
 * compact live rows inside a lazy column whose scroll state also drives the glass effect.
 */
@Composable
private fun SchedulePartSwitch(
    parts: List<SchedulePart>,
    selected: SchedulePart,
    onSelect: (SchedulePart) -> Unit,
) {
    // The 20.dp padding sits outside the glass pill and the 4.dp padding inside it, so the tabs
    // get the full width minus 48.dp.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 10.dp)
            .mirageGlass(CircleShape, GlassStyle.tabBar, tag = "schedule_part_bar")
            .padding(4.dp),
    ) {
        // Read here and not inside the measure policy because horizontalScroll below gives the
        // Layout an unbounded max width, so the Layout's own constraints can't tell whether the
        // tabs fit.
        val availableWidth = constraints.maxWidth
        val scrollState = rememberScrollState()
        // Keyed on the width so the policy, which captures it, is rebuilt when the bar is resized.
        val layoutPolicy = remember(availableWidth) {
            // Tabs share the bar evenly when they fit in it; otherwise they keep their own widths and scroll.
            object : MeasurePolicy {
                override fun MeasureScope.measure(
                    measurables: List<Measurable>,
                    constraints: Constraints,
                ): MeasureResult {
                    // Labels are single-line and unwrapped, so each max intrinsic width is a tab's
                    // full natural width, and the sum is the row's length with no squeezing.
                    val naturalWidths = measurables.map { it.maxIntrinsicWidth(constraints.maxHeight) }
                    val naturalWidth = naturalWidths.sum()
                    val placeables = if (
                        measurables.isNotEmpty() &&
                        availableWidth != Constraints.Infinity &&
                        naturalWidth <= availableWidth &&
                        naturalWidths.max() * measurables.size <= availableWidth
                    ) {
                        // Integer division drops the remainder: 1001 px over four tabs gives 250
                        // px each, leaving 1 px unused at the end. Each tab is forced to that
                        // width, even one whose label is narrower.
                        val tabWidth = availableWidth / measurables.size
                        measurables.map { it.measure(Constraints.fixedWidth(tabWidth)) }
                    } else {
                        // Unbounded constraints let each tab take its natural width, so the row
                        // overflows and the horizontal scroll takes over. An empty list also lands
                        // here and yields a 0 by 0 layout.
                        measurables.map { it.measure(Constraints()) }
                    }
                    val height = placeables.maxOfOrNull { it.height } ?: 0
                    // The width is the sum of the tab widths, so the scroll container sees the
                    // whole content. Tabs are placed left to right (placeRelative mirrors this in
                    // RTL) and centred vertically against the tallest tab.
                    return layout(placeables.sumOf { it.width }, height) {
                        var x = 0
                        placeables.forEach {
                            it.placeRelative(x, (height - it.height) / 2)
                            x += it.width
                        }
                    }
                }
            }
        }
        Layout(
            modifier = Modifier.horizontalScroll(scrollState),
            measurePolicy = layoutPolicy,
            content = {
            parts.forEach { part ->
                val isSelected = part == selected
                // This when has no else branch, so a new SchedulePart value needs a label here
                // before the code compiles.
                val label = when (part) {
                    SchedulePart.Now -> "Now"
                    SchedulePart.Lineup -> "Lineup"
                    SchedulePart.MySets -> "My sets"
                    SchedulePart.Friends -> "Friends"
                }
                Box(
                    modifier = Modifier
                        .defaultMinSize(minHeight = 40.dp)
                        .then(
                            if (isSelected) {
                                Modifier.mirageGlass(CircleShape, GlassStyle.primaryButton)
                            } else {
                                // Unselected tabs get no glass but are still clipped to the pill,
                                // so the click indication stays inside the rounded shape.
                                Modifier.clip(CircleShape)
                            }
                        )
                        .clickable(role = Role.Tab) { onSelect(part) }
                        .padding(horizontal = 8.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // With softWrap off and one line, the label never wraps, which keeps the
                    // measure policy's intrinsic width equal to the label's full length.
                    Text(
                        text = label,
                        style = if (isSelected) {
                            MirageType.detailMedium.copy(fontWeight = FontWeight.SemiBold)
                        } else {
                            MirageType.detailMedium
                        },
                        color = if (isSelected) {
                            MirageColors.primaryButtonText
                        } else {
                            MirageColors.textPrimary
                        },
                        softWrap = false,
                        maxLines = 1,
                    )
                }
            }
        })
    }
}

@Composable
private fun NowPart(
    context: ScheduleContext,
    set: NextSavedSet?,
    list: List<StageNowNext>,
    state: LazyListState,
) {
    // True when any stage has a distance, so the stages are listed nearest first.
    val hasAnyDistance = remember(list) { list.any { it.distanceM != null } }
    // The bottom padding adds the bottom bar inset so the last row can scroll clear of the bar.
    LazyColumn(
        state = state,
        contentPadding = PaddingValues(start = 20.dp, top = 4.dp, end = 20.dp, bottom = 28.dp + LocalBottomBarInset.current),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        modifier = Modifier
            .fillMaxSize()
            .mirageGlassScrollTracking(state),
    ) {
        nowPartLazyColumn(set, list, context, hasAnyDistance, this)
    }
}

/*
 * Builds the "now" part of the schedule tab's lazy list and the highlighted card for the user's
 * next saved set. nowPartLazyColumn adds items in a fixed order: the saved-set caption and card
 * when a set exists, then a stages caption with one row per stage. The empty state is added only
 * when neither is present. The card looks up its artist through the context index and pushes a
 * route for the set when tapped.
 */
// Items of the "now" list: the saved-set card, the stage rows, or the empty state.
private fun nowPartLazyColumn(
    set: NextSavedSet?,
    list: List<StageNowNext>,
    context: ScheduleContext,
    nearestFirst: Boolean,
    lazyColumn: LazyListScope,
) {
    // A null set skips both the caption and the card, so the stages section begins the list.
    if (set != null) {
        lazyColumn.item(
            key = "your_next_caption",
            contentType = null,
        ) {
            SectionCaption(
                label = "Your next",
                color = MirageColors.pink,
            )
        }
        lazyColumn.item(
            key = "your_next_card",
            contentType = null,
        ) {
            YourNextSetCard(set, context)
        }
    }
    if (!list.isEmpty()) {
        lazyColumn.item(
            key = "stages_caption",
            contentType = null,
        ) {
            // The 6 dp top gap applies only when the saved-set card sits above; otherwise this
            // caption is the first item and starts flush.
            SectionCaption(
                label = if (nearestFirst) "Stages, nearest first" else "Stages",
                color = MirageColors.textSecondary,
                topPadding = if (set != null) 6.dp else 0.dp,
            )
        }
        // Keys come from stage ids, so stage ids must be unique within the list, because Compose
        // rejects duplicate keys in a lazy list.
        lazyColumn.items(
            count = list.size,
            key = { index -> "now_" + list[index].stage.id },
            contentType = { null },
            itemContent = { index ->
                NowNextStageCard(list[index], context)
            },
        )
    } else {
        // A saved set with no stages does not count as empty, so the empty state appears only when
        // both are missing.
        if (set == null) {
            lazyColumn.item(
                key = "now_empty",
                contentType = null,
            ) {
                NowEmptyState()
            }
        }
    }
}

@Composable
private fun SectionCaption(
    label: String,
    color: Color,
    topPadding: Dp = 0.dp,
) {
    // Locale.ROOT keeps the upper-casing the same whatever the device language is, for example
    // avoiding the Turkish dotted capital I.
    val upper = label.uppercase(Locale.ROOT)
    val style = MirageType.detailMedium.copy(
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 0.9.sp,
    )
    Text(
        text = upper,
        color = color,
        style = style,
        modifier = Modifier.padding(top = topPadding),
    )
}

@Composable
private fun YourNextSetCard(next: NextSavedSet, context: ScheduleContext) {
    val set = next.set
    // The lookup is remembered until the set id or the index changes. Only the first artist is
    // used, and it is null when the set has none.
    val artist = remember(set.id, context.index) {
        context.index.artists(set).firstOrNull()
    }
    val cardShape = RoundedCornerShape(24.dp)
    val startLabel = ScheduleFormatters.compactStart(set, context.pack)
    // Null parts are dropped before joining, so a missing start label leaves just the stage name,
    // and both present give "stage · start".
    val meta = listOfNotNull(next.stageName, startLabel).joinToString(" \u00b7 ")

    // The border reuses the card's 24 dp shape so the outline follows its rounded corners.
    GlassCard(
        modifier = Modifier
            .fillMaxWidth()
            .border(
                width = 1.2.dp,
                color = MirageColors.pink.copy(alpha = 0.78f),
                shape = cardShape,
            )
            .clickable(
                role = Role.Button,
                onClick = {
                    context.push(ScheduleRoute.forSet(set, context.index))
                },
            ),
        cornerRadius = 24.dp,
        padding = 16.dp,
        tag = "your_next_" + set.id,
    ) {
        YourNextSetCardContent(
            artist = artist,
            context = context,
            set = set,
            meta = meta,
            next = next,
        )
    }
}

/*
 * Renders the schedule tab's card for the user's next saved set and provides two helpers, one for
 * friend availability and one for grid hour labels. YourNextSetCardContent reads a NextSavedSet together
 * with the shared ScheduleContext, which supplies the artist lookup, pack theme, asset access and
 * the current time. It hides the stage and start time when they are flagged unknown, then lays out
 * the card in two rows. nextFriendBreak selects from a friend's busy entries, and formatGridHour
 * turns a 24-hour "HHmm" string into a short 12-hour label.
 */
// Body of the next saved set's card: artist thumbnail, the set title with friend
// faces and the save button, and the start-time and walk line beneath them.
@Composable
private fun YourNextSetCardContent(artist: Artist?, context: ScheduleContext, set: FestivalSet, meta: String, next: NextSavedSet) {
    val ctx = context
    val s: FestivalSet = set
    val pack = ctx.pack
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (artist != null) {
                ArtistThumbnail(
                    name = artist.name,
                    imageUrl = artist.imageUrl,
                    accentHex = pack.theme.accent,
                    assetFile = ctx.assetFile,
                    size = 44.dp,
                )
            }
            // The weight modifier lets the title, friends and heart take whatever width the
            // optional thumbnail leaves.
            TitleBesideFriends(
                gap = 10.dp,
                tailGap = 6.dp,
                title = {
                    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        Text(
                            s.title,
                            style = MirageType.heading,
                            color = MirageColors.textPrimary,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Text(
                            meta,
                            style = MirageType.detail.copy(fontFeatureSettings = "tnum"),
                            color = MirageColors.textSecondary,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                },
                friends = { SetFriendFaces(set = s, ctx = ctx, avatarSize = 26.dp) },
                tail = {
                    SaveHeart(
                        festivalId = ctx.pack.id,
                        setId = s.id,
                        modifier = Modifier.size(38.dp),
                    )
                },
                modifier = Modifier.weight(1f),
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                LineupByTime.startsInText(next.minutesUntilStart),
                style = MirageType.detailMedium.copy(
                    fontWeight = FontWeight.SemiBold,
                    fontFeatureSettings = "tnum",
                ),
                color = MirageColors.pink,
            )
            // The walk note appears only when a walk time exists.
            next.walkMinutes?.let { mins ->
                Text(
                    "· $mins min walk",
                    style = MirageType.detail.copy(fontFeatureSettings = "tnum"),
                    color = MirageColors.textSecondary,
                )
            }
        }
    }
}

/** 1200→"12pm", 1300→"1pm", 1330→"1:30pm". 24h "HHmm" string. */
internal fun formatGridHour(hhmm: String): String {
    // Only the first four characters are read, and any extra ones are ignored; shorter or
    // non-numeric input comes back unchanged.
    if (hhmm.length < 4) return hhmm
    val h = hhmm.take(2).toIntOrNull() ?: return hhmm
    val m = hhmm.drop(2).take(2).toIntOrNull() ?: return hhmm
    // Hour 24 passes this check and maps to "12am", marking midnight at the end of the day.
    if (h !in 0..24 || m !in 0..59) return hhmm
    val isPM = h in 12..23
    // Hour 0 also becomes 12, so "0030" gives "12:30am".
    var hr12 = h % 12
    if (hr12 == 0) hr12 = 12
    // Minutes are zero-padded when shown, so "1305" gives "1:05pm", while "1300" drops the minutes
    // to give "1pm".
    val mStr = if (m == 0) "" else ":" + "%02d".format(m)
    return "$hr12$mStr${if (isPM) "pm" else "am"}"
}

/*
 * Builds one stage's now/next card by reading the current, next and primary sets from a
 * StageNowNext and looking up the primary set's first artist and the current set's span in the
 * context's index. It then wraps them in a full-width glass card whose identifier includes the
 * stage id.
 */
// Card showing the set playing now and the set coming next on one stage.
@Composable
fun NowNextStageCard(next: StageNowNext, context: ScheduleContext) {
    val index  = context.index
    val nowSet = next.nowSet
    val nextSet = next.nextSet
    val primary = next.primarySet
    // Cached on the primary set's id and the index, so the lookup reruns only when either changes.
    // It is null when there is no primary set or that set has no artists.
    val artist = remember(primary?.id, index) {
        primary?.let { index.artists(it).firstOrNull() }
    }
    // Null when nothing plays now. Unlike the artist, this is recomputed on every recomposition.
    val span = nowSet?.let { index.span(it.id) }
    GlassCard(
        modifier = Modifier.fillMaxWidth(),
        cornerRadius = 26.dp,
        padding = 18.dp,
        tag = "now_next_${next.stage.id}",
    ) {
        // The card body is drawn from the values gathered above.
        NowNextStageCardBody(primary, context, nowSet, span, nextSet, next, artist, index)
    }
}

/*
 * Renders one stage's card in the schedule tab. The card has a header with the stage icon, name
 * and optional distance, then a tappable hero row for the set now playing, a thin progress bar,
 * and a compact row for the set that follows. All data arrives as parameters. The shared
 * ScheduleContext supplies the pack, the current time, the asset lookup and the navigation push
 * used when a row is tapped. Each section appears or not depending only on which of the nullable
 * sets and the display range are non-null, so callers control the layout by what they pass.
 */
/**
 * Draws the card as a Column of up to four sections spaced 12dp apart. Only the stage header
 * always renders; the hero row needs nowSet, the progress bar needs nextSet and nextDisplayRange,
 * and the upcoming row needs nextSet and upcomingSet. The time zone comes from index, while
 * navigation builds routes from context.index.
 */
@Composable
private fun NowNextStageCardBody(
    nowSet: FestivalSet?,
    context: ScheduleContext,
    nextSet: FestivalSet?,
    nextDisplayRange: TimeSpan?,
    upcomingSet: FestivalSet?,
    stageNowNext: StageNowNext,
    lastArtistForStage: Artist?,
    index: ScheduleIndex,
) {
    // The thumbnail prefers the playing set's artist and falls back to lastArtistForStage, but it
    // is drawn only inside the nowSet branch. So with no nowSet no thumbnail appears even when a
    // fallback artist exists.
    val liveArtist = nowSet?.let { index.artists(it).firstOrNull() } ?: lastArtistForStage
    // A null distance yields a null label, and the header then omits the trailing distance text
    // entirely.
    val stageDetail = stageNowNext.distanceM?.let { LineupByTime.formatDistance(it) }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Stage row
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon has no content description because the stage name beside it carries the
            // same meaning for accessibility.
            Icon(
                imageVector = stageIconVector(ScheduleFormatters.stageIcon(stageNowNext.stage)),
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = MirageColors.aqua,
            )
            // The weight makes the name take all remaining width, pinning the distance label to
            // the right edge and ellipsizing long names instead of pushing it off.
            Text(
                text = stageNowNext.stage.name,
                color = MirageColors.pearl,
                style = MirageType.bodySemibold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            if (stageDetail != null) {
                Text(
                    text = stageDetail,
                    color = MirageColors.textSecondary,
                    style = MirageType.detailMedium.copy(fontFeatureSettings = "tnum"),
                    maxLines = 1,
                )
            }
        }

        // Hero row — title beside friends.
        if (nowSet != null) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(role = Role.Button) {
                        // Tapping the hero row navigates to the detail route for the playing set.
                        context.push(ScheduleRoute.forSet(nowSet, context.index))
                    },
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (liveArtist != null) {
                    ArtistThumbnail(
                        name = liveArtist.name,
                        imageUrl = liveArtist.imageUrl,
                        accentHex = context.pack.theme.accent,
                        assetFile = context.assetFile,
                        size = 44.dp,
                    )
                }
                // Lays the two-line title beside the friend faces and save heart; the weight lets
                // this block fill the row after the 44dp thumbnail.
                TitleBesideFriends(
                    gap = 10.dp,
                    tailGap = 6.dp,
                    title = {
                        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text(
                                text = nowSet.title,
                                color = MirageColors.textPrimary,
                                style = MirageType.heading,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                            )
                            // The status line depends on nextSet. With nextSet and a display
                            // range, it reads "Now · until" plus that range's end. With nextSet
                            // but no range, it shows nextSet's own time range. Without nextSet,
                            // the else branch labels nowSet's range as "Next".
                            if (nextSet != null) {
                                val hasInjectedEnd = nextDisplayRange != null
                                // The !! cannot throw here because this branch runs only when
                                // hasInjectedEnd showed nextDisplayRange to be non-null. The end
                                // time is formatted in the pack's time zone.
                                val timeText = if (hasInjectedEnd) {
                                    "Now · until ${ScheduleFormatters.timeString(nextDisplayRange!!.end, index.pack.timeZone)}"
                                } else {
                                    "Now · ${ScheduleFormatters.timeRange(nextSet, index)}"
                                }
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // A 7dp aqua dot clipped to a circle marks the live status
                                    // line.
                                    Box(
                                        Modifier
                                            .size(7.dp)
                                            .clip(CircleShape)
                                            .background(MirageColors.aqua),
                                    )
                                    Text(
                                        text = timeText,
                                        color = MirageColors.pearl.copy(alpha = 0.9f),
                                        style = MirageType.detailMedium.copy(fontFeatureSettings = "tnum"),
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                }
                            } else {
                                // With no nextSet the line is styled in secondary colour, without
                                // the live dot, and uses nowSet's own scheduled range.
                                Text(
                                    text = "Next · ${ScheduleFormatters.timeRange(nowSet, index)}",
                                    color = MirageColors.textSecondary,
                                    style = MirageType.detailMedium.copy(fontFeatureSettings = "tnum"),
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                    },
                    friends = { SetFriendFaces(nowSet, context, avatarSize = 36.dp) },
                    tail = { SaveHeart(context.pack.id, nowSet.id, Modifier.size(38.dp)) },
                    modifier = Modifier.weight(1f),
                )
            }
        }

        // Shrinking time bar — pearl track, aqua progress.
        if (nextSet != null && nextDisplayRange != null) {
            // The bar shows progress through nextDisplayRange at context.now. The value is used
            // directly as the fill fraction, so 0.25 fills a quarter of the track's width.
            val progress = LineupByTime.setProgress(nextDisplayRange, context.now)
            // The outer 3dp box is the faint pearl track; clipping to CircleShape rounds its ends
            // into a pill.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(3.dp)
                    .clip(CircleShape)
                    .background(MirageColors.pearl.copy(alpha = 0.2f)),
            ) {
                // The inner box fills the track's full height and a fraction of its width, and is
                // clipped again so its leading and trailing ends stay rounded.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(progress)
                        .fillMaxHeight()
                        .clip(CircleShape)
                        .background(MirageColors.aqua),
                )
            }
        }

        // Then up next on this stage.
        if (nextSet != null && upcomingSet != null) {
            // A 1dp hairline separates the current set from the upcoming row. It is drawn only
            // under the same condition as that row, so it never appears alone.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(MirageColors.pearl.copy(alpha = 0.14f)),
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(role = Role.Button) {
                        // Tapping anywhere on the upcoming row navigates to that set's detail
                        // route, just as the hero row does for the playing set.
                        context.push(ScheduleRoute.forSet(upcomingSet, context.index))
                    },
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "Next",
                    color = MirageColors.pink,
                    style = MirageType.detailMedium,
                    maxLines = 1,
                )
                // The weight gives the title the leftover width so the start time, faces and heart
                // keep their size and only the title ellipsizes.
                Text(
                    text = upcomingSet.title,
                    color = MirageColors.textPrimary.copy(alpha = 0.92f),
                    style = MirageType.detailMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                // The start time is formatted from the pack held by index, with tabular figures so
                // digits line up across cards.
                Text(
                    text = ScheduleFormatters.compactStart(upcomingSet, index.pack),
                    color = MirageColors.textSecondary,
                    style = MirageType.detail.copy(fontFeatureSettings = "tnum"),
                    maxLines = 1,
                )
                // Faces and heart use smaller sizes here (26dp and 34dp) than in the hero row
                // (36dp and 38dp), keeping the upcoming row visually secondary.
                SetFriendFaces(upcomingSet, context, avatarSize = 26.dp)
                SaveHeart(context.pack.id, upcomingSet.id, Modifier.size(34.dp))
            }
        }
    }
}

/*
 * Builds the schedule tab's lineup as entries of a lazy list, using data and callbacks passed in
 * by the caller. The byTime flag picks between one flat time-ordered run of sets and a
 * heading-plus-sets block per stage. Every entry gets a stable key, and the day id is part of each
 * set key so that entries from different days never share a key. The stage rail does not scroll to
 * stages by itself: it scrolls the shared LazyListState to positions looked up in stageIndexById.
 */
// Content of the lineup list: day picker, mode switch, kind filter, optional stage rail,
// then the sets either in time order or grouped by stage, followed by the event item.
private fun LazyListScope.lineupPart(
    pack: Pack,
    showStageRail: Boolean,
    byTime: Boolean,
    selectedDayId: String,
    dayLineup: DayLineup,
    lineup: TimeLineup,
    stageGroups: List<StageLineupGroup>,
    kind: SetKind?,
    selectedStage: State<String?>,
    onSelectDay: (String) -> Unit,
    onSelectMode: (Boolean) -> Unit,
    onSelectKind: (SetKind?) -> Unit,
    scope: CoroutineScope,
    listState: LazyListState,
    stageIndexById: LinkedHashMap<String, Int>,
    includeDistance: Boolean,
    context: ScheduleContext,
    eventContent: (@Composable () -> Unit)?,
) {
    // The day picker appears only when the pack has days, and each day becomes a pill built from
    // its id and label.
    if (pack.days.isNotEmpty()) {
        item(key = "day_picker") {
            GlassDayPicker(
                pack.days.map { DayPill(it.id, it.label) },
                selectedDayId,
                onSelectDay,
            )
        }
    }
    item(key = "mode_switch") {
        LineupModeSwitch(byTime, onSelectMode)
    }
    item(key = "kind_filter") {
        KindFilterStrip(kind, onSelectKind)
    }
    if (showStageRail) {
        item(key = "stage_rail") {
            // Stage ids and names shown in the rail.
            val rail = stageGroups.map { it.stage.id to it.stage.name }
            StageRail(
                rail,
                selectedStage.value,
                {
                    // The rail's first callback scrolls back to index 0, the top of the list,
                    // whichever entry is there.
                    scope.launch { listState.scrollToItem(0) }
                },
                { stageId ->
                    val idx = stageIndexById[stageId] ?: return@StageRail
                    scope.launch {
                        // idx is used as an absolute item position, so it counts every entry
                        // emitted above, including the picker, switch, filter and rail.
                        listState.scrollToItem(idx)
                    }
                },
            )
        }
    }
    // Both branches use the key "lineup_empty", which is allowed because only one branch runs per
    // pass.
    if (byTime) {
        if (lineup.isEmpty) {
            item(key = "lineup_empty") {
                // Empty state.
                Text("Nothing on yet.")
            }
        } else {
            // The "time_" prefix keeps a set's key different from its stage-mode key. For example,
            // set "a1" on day "sat" becomes "time_sat_a1" here and "set_sat_a1" below.
            items(
                lineup.sets,
                key = { "time_${selectedDayId}_${it.id}" },
            ) { set ->
                context.SetListRow(set)
            }
            // Sets with no time are listed after the timed ones, under a header that is added only
            // when at least one exists.
            if (lineup.tba.isNotEmpty()) {
                item(key = "tba_header_$selectedDayId") {
                    Text(
                        "Time TBA",
                        fontWeight = FontWeight.SemiBold,
                        color = Color.Gray,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                    )
                }
                items(
                    lineup.tba,
                    key = { "tba_${selectedDayId}_${it.id}" },
                ) { set ->
                    with(context) { SetListRow(set) }
                }
            }
        }
    } else {
        // Emptiness is checked on dayLineup, not on stageGroups. The stage loop below runs only
        // when the day has something to show.
        if (dayLineup.isEmpty) {
            item(key = "lineup_empty") {
                // Empty state.
                Text("Nothing on yet.")
            }
        } else {
            for (stageGroup in stageGroups) {
                item(key = "stage_${selectedDayId}_${stageGroup.stage.id}") {
                    // The distance is worked out inside the item, so it is recomputed whenever
                    // that heading is composed. It depends on the user coordinate, the on-grounds
                    // flag and includeDistance.
                    val distance = LineupByTime.stageDistanceM(
                        stageGroup.stage,
                        context.userCoordinate,
                        context.isOnGrounds,
                        includeDistance,
                    )
                    // When the distance is null, the heading gets null instead of formatted text.
                    LineupStageHeading(
                        stageGroup.stage.name,
                        stageGroup.stage,
                        distance?.let { LineupByTime.formatDistance(it) },
                    )
                }
                items(
                    stageGroup.sets,
                    key = { "set_${selectedDayId}_${it.id}" },
                ) { set ->
                    context.SetListRow(set)
                }
            }
            if (dayLineup.tba.isNotEmpty()) {
                item(key = "tba_header_$selectedDayId") {
                    Text(
                        "Time TBA",
                        fontWeight = FontWeight.SemiBold,
                        color = Color.Gray,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                    )
                }
                items(
                    dayLineup.tba,
                    key = { "tba_${selectedDayId}_${it.id}" },
                ) { set ->
                    context.SetListRow(set)
                }
            }
        }
    }

    // The event entry is always appended last, whatever the mode and even when the lineup is
    // empty.
    eventItem(eventContent)
}

/**
 * Shows two pills, and exactly one of them is selected: "By stage" matches byTime false and "By
 * time" matches true. Tapping a pill reports its value even if that pill is already selected.
 */
@Composable
private fun LineupModeSwitch(
    byTime: Boolean,
    onSelectMode: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ModePill(
            "By stage",
            !byTime,
            { onSelectMode(false) },
        )
        ModePill(
            "By time",
            byTime,
            { onSelectMode(true) },
        )
    }
}

/*
 * Renders the selectable pills for a schedule screen: a mode pill, and a horizontally scrolling
 * rail that picks either all stages or one stage. Both pill kinds share one glass look, switching
 * to the primary-button style and text colour when selected. The caller owns all selection state,
 * and pills only report clicks through their callbacks. The rail treats a null selected stage id
 * as "All stages".
 */
/**
 * Single mode pill exposed to accessibility as a tab. Its glass tag comes from the label, so "Day"
 * gives "mode_Day".
 */
@Composable
private fun ModePill(label: String, selected: Boolean, onClick: () -> Unit) {
    // Glass is applied before clickable and padding, so both the glass shape and the touch area
    // include the 14dp horizontal padding.
    Box(
        contentAlignment = Alignment.Center,
        modifier = Modifier
            .defaultMinSize(minHeight = 36.dp)
            .mirageGlass(
                shape = CircleShape,
                style = if (selected) GlassStyle.primaryButton else GlassStyle.button,
                tag = "mode_$label",
            )
            .clickable(role = Role.Tab, onClick = onClick)
            .padding(horizontal = 14.dp),
    ) {
        // With wrapping off and one line, a long label widens the pill instead of making it
        // taller.
        Text(
            label,
            color = if (selected) MirageColors.primaryButtonText else MirageColors.textPrimary,
            softWrap = false,
            maxLines = 1,
            style = MirageType.detailMedium,
        )
    }
}

/**
 * Horizontally-scrolling stage rail: an "All stages" pill followed by one pill
 * per stage.
 */
@Composable
private fun StageRail(
    stages: List<Pair<String, String>>,
    selectedStageId: String?,
    onSelectAll: () -> Unit,
    onSelectStage: (String) -> Unit,
) {
    LazyRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        contentPadding = PaddingValues(vertical = 2.dp),
    ) {
        // "All stages" is selected exactly when selectedStageId is null, and its fixed key keeps
        // it first in the row.
        item(key = "rail_all") {
            StageRailPill("All stages", selectedStageId == null, onSelectAll)
        }
        // Each stage is an (id, name) pair; the id keys the item.
        items(stages, key = { "rail_${it.first}" }) { stage ->
            StageRailPill(stage.second, stage.first == selectedStageId) { onSelectStage(stage.first) }
        }
    }
}

/**
 * Same look as ModePill, but exposed as a button and tagged by stage name, e.g. "stage_rail_Main".
 */
@Composable
private fun StageRailPill(label: String, selected: Boolean, onClick: () -> Unit) {
    Box(
        contentAlignment = Alignment.Center,
        modifier = Modifier
            .defaultMinSize(minHeight = 36.dp)
            .mirageGlass(
                shape = CircleShape,
                style = if (selected) GlassStyle.primaryButton else GlassStyle.button,
                tag = "stage_rail_$label",
            )
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 14.dp),
    ) {
        // Stage names stay on one line, so the rail scrolls instead of wrapping.
        Text(
            label,
            color = if (selected) MirageColors.primaryButtonText else MirageColors.textPrimary,
            softWrap = false,
            maxLines = 1,
            style = MirageType.detailMedium,
        )
    }
}

/*
 * Composables for a schedule screen: a three-slot row layout, a horizontal strip of filter chips
 * for set kinds, and a lazy-list helper that adds an optional text line. The row layout measures
 * its slots in a set order: tail first, then friends, then title. Each later slot gets only the
 * width the earlier ones leave. The chip strip holds no selection state. It reads the selected
 * kind from its caller and reports each tap back through a callback. The list helper adds its item
 * only when it is given a line.
 */
/**
 * Lays out `title  friends  tail` in one row. The tail is measured at its natural size and pinned to the end.
 * Friends get at least their min intrinsic width (capped at half the free space), and whatever the title does not
 * need at its max intrinsic width; the title then fills the exact remaining width. All children are vertically
 * centered. The tail sits [tailGap] after friends, or [gap] after the title when there are no friends.
 */
@Composable
fun TitleBesideFriends(
    gap: Dp,
    tailGap: Dp,
    title: @Composable () -> Unit,
    friends: @Composable () -> Unit,
    tail: @Composable () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keyed on both gaps, so the measure policy is rebuilt only when a spacing changes and is
    // reused across other recompositions.
    val policy = remember(gap, tailGap) {
        object : MultiContentMeasurePolicy {
            override fun MeasureScope.measure(
                measurables: List<List<Measurable>>,
                constraints: Constraints,
            ): MeasureResult {
                // Each inner list belongs to one content lambda, in the order passed to Layout:
                // title, friends, tail.
                val (titleList, friendsList, tailList) = measurables
                val maxW = constraints.maxWidth

                // Unbounded constraints give the tail its natural width, so the tail is never
                // squeezed. Title and friends absorb any shortage.
                val tailPlaceable = tailList.firstOrNull()?.measure(Constraints())

                val friendsMeasurable = friendsList.firstOrNull()
                val dynamicSpacing = if (friendsMeasurable != null) tailGap else gap
                // Example: maxW 400, tail 40 wide, tailGap 8 gives avail 352. With no tail, avail
                // is the full maxW.
                var avail = maxW - (tailPlaceable?.let { it.width + dynamicSpacing.roundToPx() } ?: 0)

                val rightPlaceable: Placeable? = friendsMeasurable?.let { friends ->
                    val colTotal = (avail - gap.roundToPx()).coerceAtLeast(0)
                    // Friends may claim up to half of colTotal. A min intrinsic of 100 against a
                    // cap of 172 keeps 100.
                    val friendsMin = minOf(friends.minIntrinsicWidth(Constraints.Infinity), colTotal / 2)
                    // The title asks for its full single-line width but gets no more than friends
                    // leave. With a max intrinsic of 300, titleShare is min(300, 244) = 244, and
                    // friends are measured with a max of 100.
                    val titleShare =
                        minOf(titleList.first().maxIntrinsicWidth(Constraints.Infinity), colTotal - friendsMin)
                            .coerceAtLeast(0)
                    friends.measure(
                        Constraints(maxWidth = (colTotal - titleShare).coerceAtLeast(0)),
                    )
                }
                if (rightPlaceable != null) {
                    // The title gets what remains after friends and their gap: 352 - 100 - 8 =
                    // 244.
                    avail -= rightPlaceable.width + gap.roundToPx()
                }

                // A fixed width makes the title fill its slot exactly, even when its content is
                // narrower. The width is clamped at 0 when friends and tail use up the row.
                val titlePlaceable =
                    titleList.first().measure(Constraints.fixedWidth(avail.coerceAtLeast(0)))

                val assembledH =
                    maxOf(
                        titlePlaceable.height,
                        maxOf(
                            rightPlaceable?.height ?: 0,
                            tailPlaceable?.height ?: 0,
                        ),
                    ).coerceAtLeast(constraints.minHeight)

                // The row always takes the full max width, and its height is the tallest child.
                return layout(maxW, assembledH) {
                    titlePlaceable.placeRelative(0, (assembledH - (titlePlaceable.height)) / 2)
                    // Once the title is subtracted, avail equals the title's width, so friends
                    // start one gap after the title: 8 + 244 = 252.
                    rightPlaceable?.placeRelative(gap.roundToPx() + avail, (assembledH - (rightPlaceable.height)) / 2)
                    tailPlaceable?.placeRelative(maxW - tailPlaceable.width, (assembledH - tailPlaceable.height) / 2)
                }
            }
        }
    }

    Layout(
        contents = listOf(title, friends, tail),
        modifier = modifier,
        measurePolicy = policy,
    )
}

/**
 * Renders one chip per filter option and reports taps through onSelectKind. Tapping the selected
 * chip clears the filter to null.
 */
@Composable
private fun KindFilterStrip(
    selectedKind: SetKind?,
    onSelectKind: (SetKind?) -> Unit,
) {
    // "All" (null) first, then every kind except `other`.
    val options: List<SetKind?> =
        remember {
            // Kinds appear in SetKind declaration order.
            listOf(null) + SetKind.entries.filter { it != SetKind.other }
        }
    LazyRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        contentPadding = PaddingValues(vertical = 2.dp),
    ) {
        // Null maps to the "all" key, so each chip keeps a stable key when the list updates.
        items(
            options,
            key = { it?.name ?: "all" },
        ) { kind ->
            val isOn = selectedKind == kind
            FilterChip(
                selected = isOn,
                onClick = { onSelectKind(if (isOn) null else kind) },
                label = {
                    Text(
                        text = ScheduleFormatters.kindLabel(kind),
                        style = MirageType.chip,
                        color = if (isOn) MirageColors.ink else MirageColors.textSecondary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                },
                border = null,
                colors = FilterChipDefaults.filterChipColors(
                    containerColor = MirageColors.bgRaised,
                    selectedContainerColor = MirageColors.indigo.copy(alpha = 0.28f),
                ),
                shape = MirageShapes.chipShape,
            )
        }
    }
}

/**
 * Adds no item when line is null. The fixed key allows only one call per list, since lazy lists
 * reject duplicate keys.
 */
private fun LazyListScope.startsLineItem(line: String?) {
    if (line == null) return
    item(key = "starts_line") {
        Text(
            text = line,
            style = MirageType.body,
            color = MirageColors.textSecondary,
        )
    }
}

/*
 * Builds the lazy-list rows of a pack's lineup screen, and the scaffold used when there is no
 * lineup to list. packLineupItems emits rows in a fixed order and always finishes through
 * eventItem. The caller supplies stageIndex and selectedStageId, and the stage rail uses them to
 * scroll the shared LazyListState. NoLineupContent only wraps noLineupItems in a
 * LazyScreenScaffold and passes its arguments through.
 */
/** Lazy list content of a pack's lineup: day picker, mode switch, stage rail,
 *  then either the timed sets or the acts grouped by stage, and the event page last. */
private fun LazyListScope.packLineupItems(
    showDayPicker: Boolean,
    day: ActDay?,
    event: (@Composable () -> Unit)?,
    canSwitchMode: Boolean,
    showStageRail: Boolean,
    timeMode: Boolean,
    lineup: TimeLineup?,
    days: List<ActDay>,
    onDaySelected: (String) -> Unit,
    onModeChange: (Boolean) -> Unit,
    scope: CoroutineScope,
    listState: LazyListState,
    stageIndex: LinkedHashMap<String, Int>,
    selectedStageId: State<String?>,
    context: ScheduleContext,
) {
    if (showDayPicker) {
        item(key = "day_picker") {
            GlassDayPicker(days.map { DayPill(it.id, it.label) }, day?.id ?: "", onDaySelected)
        }
    }
    // Without a day, only the event page follows the picker, and the mode switch, stage rail and
    // act rows are skipped.
    if (day == null) {
        eventItem(event)
        return
    }
    if (canSwitchMode) {
        item(key = "mode_switch") {
            LineupModeSwitch(timeMode, onModeChange)
        }
    }
    if (showStageRail) {
        item(key = "stage_rail") {
            // Stages with no stage object share the id "none" and the label "Stage to be
            // announced". The first callback scrolls to row 0. The second looks the id up in
            // stageIndex, whose positions must match the rows emitted below.
            StageRail(
                day.stages.map { group ->
                    (group.stage?.id ?: "none") to (group.stage?.name ?: "Stage to be announced")
                },
                selectedStageId.value,
                { scope.launch { listState.animateScrollToItem(0) } },
                { stageId ->
                    // Scroll to the first row of the chosen stage, if it is listed.
                    stageIndex[stageId]?.let { index ->
                        scope.launch { listState.animateScrollToItem(index) }
                    }
                },
            )
        }
    }
    // Time mode needs the toggle, a computed lineup and a switchable mode all at once. Otherwise
    // the stage-grouped view is used even when timeMode is true.
    if (timeMode && lineup != null && canSwitchMode) {
        // Keys carry day.id, so rows from different days never share a key within the list.
        items(lineup.sets, key = { "act_time_${day.id}_${it.id}" }) { set ->
            ScheduleSetRow(set, context)
        }
        // The TBA heading uses the same key in both modes, so at most one of the two branches ever
        // emits it.
        if (lineup.tba.isNotEmpty()) {
            item(key = "act_tba_${day.id}") {
                LineupTbaHeading()
            }
            items(lineup.tba, key = { "act_tba_${day.id}_${it.id}" }) { set ->
                ScheduleSetRow(set, context)
            }
        }
    } else {
        for (group in day.stages) {
            val stage = group.stage
            // Builds a minimal Stage for the heading from only the id and name, with fixed values
            // for the other fields. A stage-less group passes null.
            val mapStage = stage?.let { Stage(it.id, it.name, null, 0.0, 0.0, "") }
            // For example, day id "sat" and stage id "main" give the key "act_stage_sat_main".
            item(key = "act_stage_${day.id}_${stage?.id ?: "none"}") {
                LineupStageHeading(stage?.name ?: "Stage to be announced", mapStage)
            }
            items(group.acts, key = { "act_${day.id}_${it.id}" }) { act ->
                ScheduleActRow(act, context)
            }
        }
        if (day.untimed.isNotEmpty()) {
            item(key = "act_tba_${day.id}") {
                LineupTbaHeading()
            }
            items(day.untimed, key = { "act_tba_${day.id}_${it.id}" }) { act ->
                ScheduleActRow(act, context)
            }
        }
    }
    // The event page is always the last row, in either mode.
    eventItem(event)
}

/**
 * Adds the event row only when a composable is given. Both the no-day return and the normal end
 * rely on it.
 */
private fun LazyListScope.eventItem(event: (@Composable () -> Unit)?) {
    if (event != null) {
        item(key = "event_page") {
            event()
        }
    }
}

/** Lineup screen shown when there is no lineup to list. */
@Composable
private fun NoLineupContent(
    pack: Pack, badge: String?, startsLine: String?, groundsLine: Boolean,
    listState: LazyListState, event: (@Composable () -> Unit)?,
    onOpenFestivals: (() -> Unit)?,
    atElsewhere: FestivalSummary?,
    onShowElsewhere: ((String) -> Unit)?,
) {
    // The title reads "Event" whenever an event page is supplied.
    val title = if (event != null) "Event" else "Lineup"
    // The ended badge sits beside the title only when there is no festivals callback and the badge
    // text is non-null.
    LazyScreenScaffold(
        title = title,
        trailing = if (onOpenFestivals == null && badge != null) { { EndedBadge(badge) } } else null,
        listState = listState,
    ) {
        lazyScreenContent(
            pack,
            event,
            startsLine,
            atElsewhere,
            onShowElsewhere,
            onOpenFestivals,
            badge,
            groundsLine,
        )
    }
}

/*
 * Builds the schedule screen's lazy list content and decides which schedule parts and day tabs are
 * offered. lazyScreenContent adds the header, the elsewhere bar and the starts line, then either
 * the event or a festival summary card. availableScheduleParts feeds activeSchedulePart, which
 * falls back to Lineup when a part is not offered. lineupDayIds feeds keptDayId in the same way
 * for day tabs. Small private helpers read the current value of State holders, and writeInstant
 * sets one.
 */
/**
 * Items are added in a fixed order: header, elsewhere bar, starts line, then either the event or
 * the summary card. Each item has a fixed key, so leaving out an optional item does not change the
 * identity of the others.
 */
@Suppress("LongParameterList")
internal fun LazyListScope.lazyScreenContent(
    pack: Pack,
    event: (@Composable () -> Unit)?,
    startsLine: String?,
    summary: FestivalSummary?,
    onElsewhereClick: ((String) -> Unit)?,
    onPackClick: (() -> Unit)?,
    endedText: String?,
    showGrounds: Boolean,
) {
    // The header is added only when tapping the title has a handler; a non-null endedText adds a
    // badge beside the title.
    if (onPackClick != null) {
        item(key = "festival_header") {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // A weight with fill = false lets a long title shrink to leave room for the badge,
                // without stretching a short one.
                FestivalTitleButton(
                    pack.name,
                    onClick = onPackClick,
                    modifier = Modifier.weight(1f, fill = false),
                )
                if (endedText != null) EndedBadge(endedText)
            }
        }
    }
    // Both the summary and the handler must be present. remember is keyed on both, so the click
    // lambda is rebuilt with the new summary.id whenever either one changes.
    if (summary != null && onElsewhereClick != null) {
        item(key = "at_elsewhere") {
            val onElsewhere = remember(onElsewhereClick, summary) { { onElsewhereClick(summary.id) } }
            AtElsewhereBar(summary.name, onElsewhere)
        }
    }
    startsLineItem(startsLine)
    // Returning here means an event replaces the summary card; the two are never both added.
    if (event != null) {
        eventItem(event)
        return
    }
    // Without an event, show the festival's summary card.
    item(key = "festival_card") {
        GlassCard(Modifier.fillMaxWidth(), padding = 20.dp) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(pack.name, style = MirageType.heading, color = MirageColors.textPrimary)
                // The dates are formatted in the pack's own zone. ZoneId.of throws if
                // pack.timeZone is not a valid zone id.
                val dates = FestivalTimeLabels.dates(
                    pack.startsAt,
                    pack.endsAt,
                    ZoneId.of(pack.timeZone),
                )
                Text(dates, style = MirageType.body, color = MirageColors.textSecondary)
                // The grounds line is optional, so callers can hide it while keeping the name and
                // dates.
                if (showGrounds) {
                    Text(
                        ApproximateWords.groundsLine(pack),
                        style = MirageType.detail,
                        color = MirageColors.textSecondary,
                    )
                }
            }
        }
    }
}

/**
 * Which schedule parts are offered for the given state. The friends part is
 * only offered when [friends] is set.
 */
fun availableScheduleParts(
    phase: PackStore.Phase,
    source: LineupSource,
    nowOnLineup: Boolean = false,
    friends: Boolean = true,
): List<SchedulePart> = buildList {
    // Now is only offered during the live phase, for a schedule source or
    // when the lineup supports it.
    if (phase == PackStore.Phase.Live && (source == LineupSource.Schedule || nowOnLineup)) add(SchedulePart.Now)
    // Lineup and MySets are always added, so Lineup is always a valid fallback for
    // activeSchedulePart.
    add(SchedulePart.Lineup)
    add(SchedulePart.MySets)
    if (friends) add(SchedulePart.Friends)
}

/** Keep the selected part if still offered, else the always-available lineup. */
fun activeSchedulePart(
    part: SchedulePart,
    phase: PackStore.Phase,
    source: LineupSource,
    nowOnLineup: Boolean = false,
    friends: Boolean = true,
): SchedulePart =
    if (part in availableScheduleParts(phase, source, nowOnLineup, friends)) {
        part
    } else {
        // For example, if Now was selected and the phase is no longer Live, the offered parts are
        // Lineup, MySets and Friends. Now is not among them, so Lineup is returned.
        SchedulePart.Lineup
    }

/** A tab day id per source - schedule days or pack-lineup act-date days. */
fun lineupDayIds(
    source: LineupSource,
    pack: Pack,
    actDays: List<ActDay>,
): List<String> = when (source) {
    LineupSource.Schedule -> pack.days.map { it.id }
    LineupSource.PackLineup -> actDays.map { it.id }
    // With no source there are no day ids, so keptDayId always falls back to its default.
    LineupSource.None -> emptyList()
}

/** A kept tab must be a real day of the active source. */
fun keptDayId(selected: String, dayIds: List<String>, default: () -> String): String =
    if (selected in dayIds) selected else default()

/**
 * Each reader returns the state's current value. When called during composition, this read
 * subscribes the caller to later changes.
 */
private fun readFriends(state: State<List<Friend>>): List<Friend> = state.value

private fun readFriendPositions(state: State<Map<String, FriendPosition>>) = state.value

private fun readHeldSets(
    state: State<Map<String, FriendsSavedSetsStore.Held>>,
): Map<String, FriendsSavedSetsStore.Held> = state.value

private fun readInt(state: State<Int>): Int = state.value

private fun readMeResults(state: State<Map<String, MeResult>>): Map<String, MeResult> = state.value

private fun readCoordinate(state: State<Coordinate?>): Coordinate? = state.value

private fun readBoolean(state: State<Boolean>): Boolean = state.value

private fun readGatherings(state: State<List<Gathering>?>) = state.value

/**
 * Setting the value notifies every composition that has read this state.
 */
private fun writeInstant(state: MutableState<Instant>, instant: Instant) {
    state.value = instant
}
