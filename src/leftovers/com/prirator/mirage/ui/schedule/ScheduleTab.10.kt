/*
 * Renders the schedule as one lazy list. It starts with a title, then a segmented mode control
 * with set-kind filter chips, an optional day chip row and an optional stage tab row, and ends
 * with the rows that appendTimeFirst or appendStageFirst add. The caller owns all selection state:
 * this code only reads selectedSlot, selectedKind and isTimeFirst and reports changes through the
 * three callbacks. In stage-first mode it works out the list position of each stage header ahead
 * of time, so the stage tabs can highlight the stage at the top of the list and scroll to a tapped
 * one.
 */
package com.prirator.mirage.ui.schedule

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.prirator.mirage.core.logic.DayLineup
import com.prirator.mirage.core.logic.StageLineupGroup
import com.prirator.mirage.core.logic.TimeLineup
import com.prirator.mirage.core.model.SetKind
import com.prirator.mirage.data.PackStore
import com.prirator.mirage.ui.components.LocalBottomBarInset
import com.prirator.mirage.ui.glass.mirageGlassScrollTracking
import kotlinx.coroutines.launch

@Composable
private fun LineupPart(
    context: ScheduleContext,
    flat: List<StageLineupGroup>,
    sections: DayLineup,
    timeSlots: TimeLineup,
    selectedSlot: String?,
    selectedKind: SetKind?,
    isTimeFirst: Boolean,
    listState: LazyListState,
    onSelectSlot: (String?) -> Unit,
    onSelectKind: (SetKind?) -> Unit,
    onSelectTimeFirst: (Boolean) -> Unit,
    emptyContent: @Composable () -> Unit,
) {
    val pack = context.pack
    // True only in PackStore.Phase.Live; the row builders below receive it.
    val isLive = context.phase == PackStore.Phase.Live
    // Click handlers are not suspend functions, so tab-triggered scroll animations are launched in
    // this composition-bound scope.
    val scope = rememberCoroutineScope()
    // Stage-first with more than one stage shows a stage tab row above the lineup.
    val horizontallyPaged = !isTimeFirst && flat.size > 1
    val hasDays = pack.days.isNotEmpty()
    // List index of each stage's header item, counted past the leading rows
    // (header, mode toggle, optional day row, optional stage tab row).
    val stageHeaderIndex = remember(hasDays, horizontallyPaged, flat) {
        val map = LinkedHashMap<String, Int>(flat.size)
        // Starting index is the count of leading rows. With days and paging that is 1 + 2 + 1 = 4;
        // with neither it is 2.
        var i = (if (pack.days.isNotEmpty()) 1 else 0) + 2 +
            (if (horizontallyPaged) 1 else 0)
        flat.forEach { group ->
            map[group.stage.id] = i.also { i += 1 + group.sets.size }
        }
        map
    }
    // Recomputes only when the first visible index changes, and triggers recomposition only when
    // the resulting stage id changes.
    val activeStage by remember(stageHeaderIndex) {
        derivedStateOf {
            val current = listState.firstVisibleItemIndex
            // Entries are in insertion order with rising indices, so the last header at or above
            // the top item is the stage being viewed. The result is null while only the leading
            // rows are at the top.
            stageHeaderIndex.entries.lastOrNull { it.value <= current }?.key
        }
    }
    val lineupBottomBarInset = LocalBottomBarInset.current
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .mirageGlassScrollTracking(listState),
        state = listState,
        contentPadding = PaddingValues(
            start = 20.dp, end = 20.dp, top = 4.dp,
            // Keep the last rows clear of the bottom bar.
            bottom = 28.dp + lineupBottomBarInset + 0.dp,
        ),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item("header") { MirageSectionHeader("SCHEDULE") }

        if (pack.sets.isNotEmpty()) {
            item("mode-toggle") {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    MirageSegmentedControl(
                        options = listOf("DAY", "TIME", "STAGE"),
                        selectedIndex = when {
                            isTimeFirst -> 1
                            selectedSlot == null -> 2
                            else -> 0
                        },
                        onSelected = { index ->
                            when (index) {
                                // Index 0 leaves time-first mode. If no slot was chosen it selects
                                // the first key of sections, and it selects nothing when sections
                                // is empty.
                                0 -> {
                                    onSelectTimeFirst(false)
                                    // Default to the first day on entry.
                                    if (selectedSlot == null) {
                                        sections.keys.firstOrNull()?.let(onSelectSlot)
                                    }
                                }
                                // Index 1 only switches to time-first; selectedSlot is left as it
                                // was.
                                1 -> onSelectTimeFirst(true)
                                // Index 2 leaves time-first mode and clears the slot.
                                2 -> {
                                    onSelectTimeFirst(false)
                                    onSelectSlot(null)
                                }
                            }
                        },
                    )
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        // Clears the kind filter; it is highlighted exactly when no kind is
                        // chosen.
                        MirageChip(
                            label = "ALL",
                            selected = selectedKind == null,
                            onClick = { onSelectKind(null) },
                        )
                        SetKind.entries.forEach { kind ->
                            // Disable kinds with 0 sets in the CURRENT view
                            // (sections for day-first, timeSlots for time-first).
                            val count = if (isTimeFirst) {
                                // For example, two time slots whose groups hold 2 and 1 sets of
                                // this kind give a count of 3, so the chip stays enabled.
                                timeSlots.sumOf { it.groups.sumOf { g -> g.sets.count { s -> s.kind == kind } } }
                            } else {
                                sections.values.sumOf { it.sumOf { g -> g.sets.count { s -> s.kind == kind } } }
                            }
                            MirageChip(
                                label = kind.displayLabel,
                                selected = selectedKind == kind,
                                enabled = count > 0,
                                onClick = { onSelectKind(kind) },
                            )
                        }
                    }
                }
            }
            // The row appears only when the pack has days, but its chips come from the keys of
            // sections.
            if (pack.days.isNotEmpty()) {
                item("filter") {
                    val scroll = rememberScrollState()
                    Row(
                        modifier = Modifier.horizontalScroll(scroll),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Tapping a day always selects it; tapping the selected day again
                        // reselects it rather than clearing it.
                        sections.keys.forEach { day ->
                            MirageChip(
                                label = day.uppercase(),
                                selected = day == selectedSlot,
                                onClick = { onSelectSlot(day) },
                            )
                        }
                    }
                }
            }
            if (horizontallyPaged) {
                item("stage-tabs") {
                    val tabScroll = rememberScrollState()
                    Row(
                        modifier = Modifier.horizontalScroll(tabScroll),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // A tap looks up the stage's header index and animates the list there. A
                        // stage with no entry in the map does nothing.
                        flat.forEach { group ->
                            MirageChip(
                                label = group.stage.name.uppercase(),
                                selected = group.stage.id == activeStage,
                                onClick = {
                                    stageHeaderIndex[group.stage.id]?.let { target ->
                                        scope.launch { listState.animateScrollToItem(target) }
                                    }
                                },
                            )
                        }
                    }
                }
            }
        } else {
            // With no sets, this replaces the whole control area; the lineup rows below are still
            // appended.
            item("empty") { emptyContent() }
        }

        // horizontallyPaged is passed to the stage-first builder so its layout matches the
        // leading-row count used for stageHeaderIndex.
        if (isTimeFirst) {
            appendTimeFirst(
                pack = pack,
                isLive = isLive,
                timeSlots = timeSlots,
                scope = scope,
            )
        } else {
            appendStageFirst(
                pack = pack,
                isLive = isLive,
                flat = flat,
                horizontallyPaged = horizontallyPaged,
                scope = scope,
            )
        }
    }
}
