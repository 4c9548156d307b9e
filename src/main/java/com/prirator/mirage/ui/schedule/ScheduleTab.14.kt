/*
 * Builds the lazy-list rows of a pack's lineup screen, and the scaffold used when there is no
 * lineup to list. packLineupItems emits rows in a fixed order and always finishes through
 * eventItem. The caller supplies stageIndex and selectedStageId, and the stage rail uses them to
 * scroll the shared LazyListState. NoLineupContent only wraps noLineupItems in a
 * LazyScreenScaffold and passes its arguments through.
 */
package com.prirator.mirage.ui.schedule

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import com.prirator.mirage.core.logic.ActDay
import com.prirator.mirage.core.logic.TimeLineup
import com.prirator.mirage.core.model.FestivalSummary
import com.prirator.mirage.core.model.Pack
import com.prirator.mirage.core.model.Stage
import com.prirator.mirage.ui.components.LazyScreenScaffold
import com.prirator.mirage.ui.shell.EndedBadge
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
    selectedStageId: State<String>,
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
        titleTrailing = if (onOpenFestivals == null && badge != null) { { EndedBadge(badge) } } else null,
        listState = listState,
        topHorizontalPadding = 12.dp,
    ) {
        noLineupItems(
            onOpenFestivals,
            atElsewhere,
            onShowElsewhere,
            startsLine,
            event,
            pack,
            badge,
            groundsLine,
        )
    }
}
