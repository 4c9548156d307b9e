/*
 * Draws the schedule screen's pill-shaped part switcher and the list for the Now part.
 * SchedulePartSwitch reads the bar's width from BoxWithConstraints and hands it to a custom
 * measure policy, which either gives the tabs equal widths or lets them keep their natural widths
 * and scroll. Tapping a tab only reports the part through onSelect, so the caller holds the
 * selection and passes it back in. NowPart turns the saved-set summary and the per-stage list into
 * compact live rows inside a lazy column whose scroll state also drives the glass effect.
 */
package com.prirator.mirage.ui.schedule

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import com.prirator.mirage.core.logic.NextSavedSet
import com.prirator.mirage.core.logic.StageNowNext
import com.prirator.mirage.ui.components.LocalBottomBarInset
import com.prirator.mirage.ui.glass.GlassStyle
import com.prirator.mirage.ui.glass.mirageGlass
import com.prirator.mirage.ui.glass.mirageGlassScrollTracking
import com.prirator.mirage.ui.theme.MirageColors
import com.prirator.mirage.ui.theme.MirageType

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
            .mirageGlass(CircleShape, GlassStyle.tabBar, sourceName = "schedule_part_bar")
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
                    val naturalWidth = measurables.sumOf { it.maxIntrinsicWidth(constraints.maxHeight) }
                    val placeables = if (
                        measurables.isNotEmpty() &&
                        availableWidth != Constraints.Infinity &&
                        naturalWidth <= availableWidth &&
                        measurables.maxOf { it.maxIntrinsicWidth(constraints.maxHeight) } * measurables.size <= availableWidth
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
        ) {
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
        }
    }
}

@Composable
private fun NowPart(
    context: ScheduleContext,
    set: NextSavedSet,
    list: List<StageNowNext>,
    state: LazyListState,
) {
    // True when any stage has a distance. It is passed to every row, so all rows get the same
    // showsDistance flag.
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
        // Nothing is emitted unless starred sets exist and some are live now; otherwise the column
        // stays empty.
        if (set.hasStarred) {
            if (set.starredNowLive.isNotEmpty()) {
                // For each stage with a starred set that has not yet ended, the whole
                // starredNowLive list is emitted with that stage's id and colour. The same entries
                // can repeat under several stages, so the stage id in the key keeps the LazyColumn
                // keys apart across those repeats.
                list.filter { it.sets.any { s -> s.starred && s.end > context.now } }.forEach { st ->
                    items(
                        set.starredNowLive,
                        key = { "${st.stage.id}:${it.start.millis}:${it.artist.id}" },
                    ) { entry ->
                        SetRow(
                            entry = entry,
                            scheduleStartMs = context.scheduleStartMs,
                            scheduleEndMs = context.scheduleEndMs,
                            stageId = st.stage.id,
                            stageColor = st.stage.colorHex,
                            isLive = true,
                            dimmed = false,
                            row = FestivalRow.Compact,
                            showsCheckIn = false,
                            showsDistance = hasAnyDistance,
                            onOpenMap = null,
                        )
                    }
                }
            }
        }
    }
}
