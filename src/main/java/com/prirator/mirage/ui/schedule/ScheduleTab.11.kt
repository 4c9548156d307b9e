/*
 * Builds the schedule tab's lineup as entries of a lazy list, using data and callbacks passed in
 * by the caller. The byTime flag picks between one flat time-ordered run of sets and a
 * heading-plus-sets block per stage. Every entry gets a stable key, and the day id is part of each
 * set key so that entries from different days never share a key. The stage rail does not scroll to
 * stages by itself: it scrolls the shared LazyListState to positions looked up in stageIndexById.
 */
package com.prirator.mirage.ui.schedule

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.prirator.mirage.core.logic.DayLineup
import com.prirator.mirage.core.logic.LineupByTime
import com.prirator.mirage.core.logic.StageLineupGroup
import com.prirator.mirage.core.logic.TimeLineup
import com.prirator.mirage.core.model.Pack
import com.prirator.mirage.core.model.SetKind
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
    kind: SetKind,
    selectedStage: State<String>,
    onSelectDay: (String) -> Unit,
    onSelectMode: (Boolean) -> Unit,
    onSelectKind: (SetKind) -> Unit,
    scope: CoroutineScope,
    listState: LazyListState,
    stageIndexById: LinkedHashMap<String, Int>,
    includeDistance: Boolean,
    context: ScheduleContext,
    eventContent: @Composable () -> Unit,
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
