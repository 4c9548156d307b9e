/*
 * Builds the schedule screen's lazy list content and decides which schedule parts and day tabs are
 * offered. lazyScreenContent adds the header, the elsewhere bar and the starts line, then either
 * the event or a festival summary card. availableScheduleParts feeds activeSchedulePart, which
 * falls back to Lineup when a part is not offered. lineupDayIds feeds keptDayId in the same way
 * for day tabs. Small private helpers read the current value of State holders, and writeInstant
 * sets one.
 */
package com.prirator.mirage.ui.schedule

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.prirator.mirage.MeResult
import com.prirator.mirage.core.logic.ActDay
import com.prirator.mirage.core.logic.ApproximateWords
import com.prirator.mirage.core.logic.FestivalTimeLabels
import com.prirator.mirage.core.logic.LineupSource
import com.prirator.mirage.core.model.Coordinate
import com.prirator.mirage.core.model.FestivalSummary
import com.prirator.mirage.core.model.FriendPosition
import com.prirator.mirage.core.model.Gathering
import com.prirator.mirage.core.model.Pack
import com.prirator.mirage.data.Friend
import com.prirator.mirage.data.FriendsSavedSetsStore
import com.prirator.mirage.data.PackStore
import com.prirator.mirage.ui.components.GlassCard
import com.prirator.mirage.ui.shell.AtElsewhereBar
import com.prirator.mirage.ui.shell.EndedBadge
import com.prirator.mirage.ui.shell.FestivalTitleButton
import com.prirator.mirage.ui.theme.MirageColors
import com.prirator.mirage.ui.theme.MirageType
import java.time.Instant
import java.time.ZoneId

/**
 * Items are added in a fixed order: header, elsewhere bar, starts line, then either the event or
 * the summary card. Each item has a fixed key, so leaving out an optional item does not change the
 * identity of the others.
 */
@Suppress("LongParameterList")
internal fun LazyListScope.lazyScreenContent(
    pack: Pack,
    event: (@Composable () -> Unit)?,
    startsLine: String,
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
