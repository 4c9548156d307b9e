/*
 * Renders the saved-sets tab for the current pack as one scrolling list. It reads saved set ids,
 * share tokens and removed-set notices from the saved-sets store, and groups the saved sets into
 * festival days through MySetsLogic. The selected day lives in saveable state keyed by pack.
 * Effects re-seed it when the day list changes or when a caller passes a pending day. Each day
 * lists its sets as cards, with a connector between neighbours that shows either the free gap or
 * the overlap. Removed-set notices are copied into local state before the store is told they were
 * shown, so they stay listed while this pack is on screen.
 */
package com.prirator.mirage.ui.schedule

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.EventBusy
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.prirator.mirage.LocalAppServices
import com.prirator.mirage.core.isGatheringId
import com.prirator.mirage.core.logic.FestivalLinks
import com.prirator.mirage.core.logic.MySetsGap
import com.prirator.mirage.core.logic.MySetsLogic
import com.prirator.mirage.telemetry.Telemetry
import com.prirator.mirage.ui.components.EmptyState
import com.prirator.mirage.ui.components.GlassCard
import com.prirator.mirage.ui.components.LocalBottomBarInset
import com.prirator.mirage.ui.glass.GlassStyle
import com.prirator.mirage.ui.glass.mirageGlass
import com.prirator.mirage.ui.glass.mirageGlassScrollTracking
import com.prirator.mirage.ui.shell.shareInviteIntent
import com.prirator.mirage.ui.theme.MirageColors
import com.prirator.mirage.ui.theme.MirageType

// Flattens the map into key, value pairs; a trailing unpaired item is ignored on restore.
private val RemovedMapSaver: Saver<Map<String, String>, Any> = listSaver(
    save = { map -> map.entries.flatMap { listOf(it.key, it.value) } },
    restore = { flat ->
        val map = LinkedHashMap<String, String>(flat.size / 2)
        var i = 0
        while (i + 1 < flat.size) {
            // Even positions are keys and odd positions are values, so [a, x, b, y] restores to
            // {a=x, b=y}, and LinkedHashMap keeps that saved order for the notice list.
            map[flat[i]] = flat[i + 1]
            i += 2
        }
        map
    },
)

/**
 * pendingDayId is a one-shot request to jump to a day. onPendingDayConsumed is called once the
 * request has been handled, whether or not that day exists.
 */
@Composable
internal fun MySetsPart(
    ctx: ScheduleContext,
    pendingDayId: String? = null,
    onPendingDayConsumed: () -> Unit = {},
) {
    val services = LocalAppServices.current
    val savedSets = services.savedSets
    val context1 = LocalContext.current
    // Each of these flows maps a pack id to its data, and any emission recomposes this screen.
    val savedAll by savedSets.saved.collectAsState()
    val tokensAll by savedSets.shareTokens.collectAsState()
    val removedAll by savedSets.removedUntold.collectAsState()
    val packId = ctx.pack.id
    // A pack with nothing saved yields an empty set, which still goes through MySetsLogic.days.
    val ids = savedAll[packId] ?: emptySet()
    // Gatherings don't offer a per-day share link.
    val shareToken = if (isGatheringId(packId)) null else tokensAll[packId]
    // The values of this map are the titles that RemovedSetsNotice shows.
    val removed = removedAll[packId].orEmpty()

    // Removed sets stay listed here after the store marks them as told.
    var removedShown by rememberSaveable(
        packId,
        stateSaver = RemovedMapSaver,
    ) { mutableStateOf(removed) }
    // The effect merges into removedShown first and only then marks the entries told, so a later
    // emission without them cannot clear what is shown. With a duplicate key the newer title wins,
    // because map + map keeps the right-hand value.
    LaunchedEffect(packId, removed) {
        if (removed.isNotEmpty()) {
            removedShown = removedShown + removed
            savedSets.markRemovedTold(packId)
        }
    }

    // The days are regrouped only when the index, the saved ids or the festival phase change.
    val festivalDays = remember(ctx.index, ids, ctx.phase.festivalPhase) {
        MySetsLogic.days(ctx.index, ids, ctx.phase.festivalPhase)
    }
    // A null default becomes "", which matches no day id, so the selection falls back to the first
    // day further down.
    fun defaultDay(): String =
        MySetsLogic.defaultDayId(festivalDays, ctx.pack, ctx.index.schedule, ctx.now) ?: ""
    // Re-seed the selected day when the pack changes or its day set changes.
    val dayIds = remember(festivalDays) { festivalDays.map { it.id } }
    // Keying on packId makes a pack switch drop the old selection and seed a new one from
    // defaultDay.
    var dayId by rememberSaveable(packId) {
        mutableStateOf(defaultDay())
    }
    // This runs on a pack switch or whenever the day ids change. keptDayId gets the current
    // selection, the ids and a lambda, so the default is computed only when it is asked for.
    LaunchedEffect(packId, dayIds) {
        dayId = keptDayId(dayId, dayIds) { defaultDay() }
    }
    // A caller asked for a specific day.
    LaunchedEffect(pendingDayId, dayIds) {
        // An unknown day id is ignored, but the request is still reported as consumed so the
        // caller does not keep it pending.
        if (pendingDayId != null) {
            if (pendingDayId in dayIds) dayId = pendingDayId
            onPendingDayConsumed()
        }
    }

    // A stale or empty dayId falls back to the first day. current is null only when there are no
    // days at all.
    val current = festivalDays.firstOrNull { it.id == dayId } ?: festivalDays.firstOrNull()
    val listState = rememberLazyListState()

    // The bottom padding adds the bottom-bar inset so the last card can scroll clear of the bar.
    // listState is shared with the glass scroll tracking.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .mirageGlassScrollTracking(listState),
        state = listState,
        contentPadding = PaddingValues(
            start = 20.dp,
            top = 4.dp,
            end = 20.dp,
            bottom = 28.dp + LocalBottomBarInset.current,
        ),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (removedShown.isNotEmpty()) {
            item(key = "removed") { RemovedSetsNotice(removedShown.values.toList()) }
        }
        if (festivalDays.isNotEmpty()) {
            item(key = "day_picker") {
                // A lone day flagged isNoDay shows as a plain heading instead of a picker. first()
                // cannot throw here because the list was checked to be non-empty.
                if (festivalDays.size <= 1 && festivalDays.first().isNoDay) {
                    Text(festivalDays.first().label, style = MirageType.heading, color = MirageColors.textPrimary)
                } else {
                    GlassDayPicker(
                        festivalDays.map { DayPill(it.id, it.pillLabel) },
                        current?.id ?: "",
                        { dayId = it },
                    )
                }
            }
        }
        // The share button needs a token (gatherings never get one), a selected day, and a day
        // that is a real one.
        if (shareToken != null && current != null && !current.isNoDay) {
            // The key carries the day id, so switching days yields a distinct list item.
            item(key = "share_day_${current.id}") {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start) {
                    Row(
                        modifier = Modifier
                            .defaultMinSize(minHeight = 42.dp)
                            .mirageGlass(CircleShape, GlassStyle.button)
                            .clickable(role = Role.Button) {
                                Telemetry.log("action", mapOf("action" to "share_sets"))
                                // The link combines the pack id, the day id and the token, and the
                                // share text wraps it with the day label and pack name. The intent
                                // starts from the composition's context.
                                val link = FestivalLinks.dayUrl(FestivalLinks.HOST, packId, current.id, shareToken)
                                context1.startActivity(
                                    shareInviteIntent(
                                        null,
                                        FestivalLinks.dayText(current.label, ctx.pack.name, link),
                                    ),
                                )
                            }
                            .padding(horizontal = 16.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.Rounded.Share, null, Modifier.size(16.dp), MirageColors.textPrimary)
                        Text("Share ${current.label}", style = MirageType.detailMedium, color = MirageColors.textPrimary)
                    }
                }
            }
        }

        // Three outcomes: no days at all, a selected day with no entries, or the day's entries.
        if (current == null) {
            item(key = "empty") { MySetsEmpty() }
        } else if (current.entries.isEmpty()) {
            item(key = "empty_day") {
                EmptyState(Icons.Rounded.FavoriteBorder, "Nothing saved for ${current.label}", "Tap the heart on any set in Lineup to add it here.")
            }
        } else {
            val entries = current.entries
            // Keying by set id keeps each card's identity when entries shift position.
            items(entries.size, key = { "set_${entries[it].set.id}" }) { index ->
                MySetsItemContent(entries, ctx)(this, index)
            }
        }
    }
}

@Composable
private fun RemovedSetsNotice(titles: List<String>) {
    GlassCard(Modifier.fillMaxWidth(), 20.dp, 14.dp, false) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each removed title gets its own row, in map order.
            for (title in titles) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Rounded.EventBusy, null, Modifier.size(18.dp), MirageColors.pink)
                    Text(MySetsLogic.removedLine(title), style = MirageType.detailMedium, color = MirageColors.textPrimary)
                }
            }
        }
    }
}

@Composable
internal fun MySetsGapConnector(gap: MySetsGap) {
    // Amber when the walk takes longer than a gap shorter than an hour.
    val tight = (gap.walkMinutes ?: 0) > gap.gapMinutes && gap.gapMinutes < 60
    val text = MySetsLogic.gapLine(gap)
    val lineColor: Color
    val textColor: Color
    // Examples: a 20-minute gap with a 25-minute walk is tight. A 50-minute gap with a 70-minute
    // walk is tight too, since 50 is under 60. A 90-minute gap with a 100-minute walk is not,
    // because the gap is an hour or more. A missing walk time counts as 0, so it is never tight.
    if (tight) {
        lineColor = MirageColors.amber.copy(alpha = 0.7f)
        textColor = MirageColors.amber
    } else {
        lineColor = MirageColors.pearl.copy(alpha = 0.4f)
        textColor = MirageColors.textSecondary
    }
    MySetsConnector(text, lineColor, textColor)
}

@Composable
internal fun MySetsOverlapConnector(overlapMinutes: Int) {
    // Overlaps always use pink, whatever their length.
    MySetsConnector(
        MySetsLogic.overlapDurationLine(overlapMinutes),
        MirageColors.pink.copy(alpha = 0.7f),
        MirageColors.pink,
    )
}

@Composable
private fun MySetsConnector(text: String, lineColor: Color, textColor: Color) {
    // The connector starts 20dp in from the list content edge, and its text sits 10dp right of the
    // dashed line.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 20.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Dashed vertical line down the middle of the canvas.
        Canvas(Modifier.width(2.dp).height(22.dp)) {
            // x is the horizontal centre of the 2dp-wide canvas. The dash pattern is 6px on and
            // 6px off in raw pixels, not dp.
            val x = size.width / 2f
            drawLine(
                color = lineColor,
                start = Offset(x, 0f),
                end = Offset(x, size.height),
                strokeWidth = 1.5.dp.toPx(),
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 6f), 0f),
            )
        }
        // The OpenType "tnum" feature gives tabular figures, so digits keep equal widths and
        // durations line up between connectors.
        Text(
            text,
            color = textColor,
            style = MirageType.detail.copy(fontFeatureSettings = "tnum"),
        )
    }
}

/** The My Sets screen when no day has anything to show yet. */
@Composable
private fun MySetsEmpty() {
    EmptyState(Icons.Rounded.FavoriteBorder, "No sets saved yet", "Tap the heart on any set in Lineup to add it here.")
}
