/*
 * Builds the schedule screen for one festival pack, choosing between a no-lineup view and a header
 * plus part switcher whose body shows the Now, Lineup, My Sets or Friends part. Selected day, kind
 * filter, expansion and highlight are kept as local Compose state, and their setters are handed
 * down as lambdas, so child parts never own them. Day lineups are memoized from the pack sets, the
 * schedule index and the pack days. A local stack drives back handling and reports nesting to the
 * host through onNestedChange.
 */
package com.prirator.mirage.ui.schedule

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.prirator.mirage.localAppServices
import com.prirator.mirage.core.logic.ActDay
import com.prirator.mirage.core.logic.LineupByTime
import com.prirator.mirage.core.logic.LineupSource
import com.prirator.mirage.core.logic.PackLineupLogic
import com.prirator.mirage.core.logic.ScheduleIndex
import com.prirator.mirage.core.logic.ScheduleLogic
import com.prirator.mirage.core.logic.StageNowNext
import com.prirator.mirage.core.model.Coordinate
import com.prirator.mirage.core.model.FestivalSummary
import com.prirator.mirage.core.model.Pack
import com.prirator.mirage.core.model.PackLineup
import com.prirator.mirage.core.model.SetKind
import java.time.Instant

/**
 * Renders one pack's schedule; navigation to search and part changes go through context, while
 * opening sets, info and festival selection are passed back to the caller.
 */
@Composable
fun ScheduleScreen(
    pack: Pack,
    source: LineupSource,
    packDays: List<ActDay>,
    index: ScheduleIndex,
    summary: FestivalSummary,
    title: String,
    subtitle: String,
    refreshing: Boolean,
    location: Coordinate?,
    locationFresh: Boolean,
    now: Instant,
    showNextSet: Boolean,
    context: ScheduleContext,
    part: SchedulePart,
    parts: List<SchedulePart>,
    nowNext: List<StageNowNext>,
    packLineup: List<PackLineup>,
    lineupDays: List<ActDay>,
    onOpenSet: (String, String) -> Unit,
    onInfo: () -> Unit,
    onSelectFestival: (String) -> Unit,
    onNestedChange: (Boolean) -> Unit,
    onBack: (() -> Unit)? = null,
) {
    val services = localAppServices.current

    // Day to open first, depending on where the lineup comes from; empty when there is none.
    fun defaultDay(): String = when (source) {
        LineupSource.Schedule -> ScheduleLogic.defaultDayID(pack, now)
        LineupSource.PackLineup -> PackLineupLogic.defaultDayId(packDays, pack.days, now, pack.timeZone)
        LineupSource.None -> null
    }.orEmpty()

    // Nested entries above the root; empty means the root is showing, and back() only ever shrinks
    // it.
    var stack by remember { mutableStateOf(emptyList<String>()) }
    // Keyed on pack.id, so switching packs reselects the default day computed with the current
    // now, while recompositions for the same pack keep the user's choice.
    var selectedDay by remember(pack.id) { mutableStateOf(defaultDay()) }
    var kindFilterName by remember { mutableStateOf<String?>(null) }
    var expanded by remember { mutableStateOf(false) }
    var highlightedSetId by remember { mutableStateOf<String?>(null) }

    val kindFilter = SetKind.entries.firstOrNull { it.name == kindFilterName }

    // Each part keeps its own list state here, so switching parts and coming back restores that
    // part's scroll position.
    val noLineupListState = rememberLazyListState()
    val nowListState = rememberLazyListState()
    val lineupListState = rememberLazyListState()

    // Recomputed only when the day, index, sets or pack days change, not on every recomposition.
    val dayLineup = remember(selectedDay, index, pack.sets, packDays) {
        ScheduleLogic.lineup(
            selectedDay,
            pack.sets,
            index = index,
            packDays = packDays,
            timeZone = pack.timeZone,
        )
    }

    val timeLineup = remember(selectedDay, pack.sets, packDays) {
        LineupByTime.timeLineup(selectedDay, pack.sets, packDays, timeZone = pack.timeZone)
    }

    // Tells the host whether a screen is stacked above the root.
    DisposableEffect(stack.isNotEmpty()) {
        // Keyed on the boolean, so this runs only when the stack flips between empty and
        // non-empty; on a flip onDispose first reports false, then the new value is reported.
        onNestedChange(stack.isNotEmpty())
        onDispose { onNestedChange(false) }
    }

    /** Drops the top stack entry, or calls [onBack] when at the root. */
    fun back() {
        // With one entry or none and an onBack present, back leaves the screen instead of popping,
        // so the last nested entry is handed to the caller.
        if (stack.size <= 1 && onBack != null) {
            onBack()
            return
        }
        stack = stack.dropLast(1)
    }

    // Enabled only while something is stacked, so at the root the system back press goes to outer
    // handlers.
    BackHandler(enabled = stack.isNotEmpty()) { back() }

    val rootContent: @Composable () -> Unit = {
        if (source == LineupSource.None) {
            NoLineupContent(
                pack,
                title,
                subtitle,
                refreshing,
                noLineupListState,
                onOpenSet,
                onInfo,
                summary,
                onSelectFestival,
            )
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
                    title,
                    subtitle,
                    { context.push(ScheduleRoute.Search) },
                    pack.name,
                    onInfo,
                    summary,
                    onSelectFestival,
                )
                SchedulePartSwitch(parts, part, context.selectPart)
                // weight(1f) gives the part body all the height left below the header and the part
                // switch.
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    when (part) {
                        SchedulePart.Now -> NowPart(context, nextSaved, nowNext, nowListState)
                        // Pack-lineup sources use the flat packLineup, while schedule sources get
                        // the memoized day and time lineups plus the kind filter.
                        SchedulePart.Lineup -> if (source == LineupSource.PackLineup) {
                            PackLineupPart(
                                context,
                                packLineup,
                                selectedDay,
                                expanded,
                                lineupListState,
                                { selectedDay = it },
                                { expanded = it },
                                onOpenSet,
                            )
                        } else {
                            LineupPart(
                                context,
                                lineupDays,
                                dayLineup,
                                timeLineup,
                                selectedDay,
                                kindFilter,
                                expanded,
                                lineupListState,
                                { selectedDay = it },
                                { kindFilterName = it?.name },
                                { expanded = it },
                                onOpenSet,
                            )
                        }
                        // The callback clears the highlight, so it stays on only until MySetsPart
                        // reports it handled.
                        SchedulePart.MySets -> MySetsPart(context, highlightedSetId, { highlightedSetId = null })
                        SchedulePart.Friends -> FriendSetsPart(context, context.savedBy)
                    }
                }
            }
        }
    }
    // Only the root content is drawn here; the stack affects back handling and the nested-change
    // report.
    rootContent()
}
