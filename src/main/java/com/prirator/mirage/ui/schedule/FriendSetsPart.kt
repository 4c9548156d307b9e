/*
 * Shows the sets the viewer's friends have saved, one day at a time. FriendSetsPart groups the
 * saved sets into days with FriendSetsLogic and keeps a day selection that survives recreation,
 * resets on each pack and is checked again whenever the day list changes. It then fills a lazy
 * list with a day picker and one row per entry. FriendSetRow turns each entry into a LineupSetRow,
 * working out the playing-now and past flags from the index and the current time. All data comes
 * in through ScheduleContext, and tapping a row navigates through its push.
 */
package com.prirator.mirage.ui.schedule

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Group
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.prirator.mirage.core.logic.FriendSetsLogic
import com.prirator.mirage.core.logic.LineupByTime
import com.prirator.mirage.core.logic.MySetsLogic
import com.prirator.mirage.core.model.FestivalSet
import com.prirator.mirage.data.Friend
import com.prirator.mirage.data.PackStore
import com.prirator.mirage.ui.components.EmptyState
import com.prirator.mirage.ui.components.LocalBottomBarInset
import com.prirator.mirage.ui.glass.mirageGlassScrollTracking
import com.prirator.mirage.ui.theme.MirageColors
import com.prirator.mirage.ui.theme.MirageType

/**
 * One day of sets your friends have saved, with a glass day-picker above the list. Each row is a
 * shared [LineupSetRow] showing the artist thumbnail, the who-saved faces and the viewer's own
 * save heart. Tapping a row opens that set's detail.
 */
@Composable
fun FriendSetsPart(
    ctx: ScheduleContext,
    savedBy: Map<String, List<String>>,
) {
    // The grouping is recomputed only when one of these keys changes. Only the friend ids are
    // passed in, but the whole friendsById map serves as a key.
    val days = remember(ctx.index, savedBy, ctx.friendsById, ctx.phase.festivalPhase) {
        FriendSetsLogic.days(
            ctx.index,
            savedBy,
            ctx.friendsById.keys,
            ctx.phase.festivalPhase,
        )
    }
    // dayIds keys the effect below, and keys are compared by equality, so a regrouping that yields
    // the same ids does not restart it.
    val dayIds = remember(days) { days.map { it.id } }
    val packId = ctx.pack.id
    // This is false when there are no days or every day is empty, and then the list shows only the
    // empty state, with no picker.
    val hasAnySets = days.any { it.entries.isNotEmpty() }

    // This local function reads days and ctx.now at each call. orEmpty turns a missing default
    // into an empty id, which matches no day, so the lookup below falls back to the first day.
    fun defaultDay(): String =
        MySetsLogic.defaultDayId(days, ctx.pack, ctx.index.schedule, ctx.now).orEmpty()

    // Selection resets on pack switch.
    var selectedDayId by rememberSaveable(packId) {
        // This only seeds the state. Because rememberSaveable is keyed on packId, switching packs
        // discards the old selection and seeds it again.
        mutableStateOf(defaultDay())
    }
    // Re-check the selection whenever the pack or the list of days changes.
    LaunchedEffect(packId, dayIds) {
        // defaultDay is passed as a function reference, so the default is computed only if
        // keptDayId calls it.
        selectedDayId = keptDayId(selectedDayId, dayIds, ::defaultDay)
    }
    // An id that matches no day, such as a stale or empty one, falls back to the first day. The
    // result is null only when days is empty.
    val selectedDay = days.firstOrNull { it.id == selectedDayId } ?: days.firstOrNull()

    val bottomInset = LocalBottomBarInset.current
    val listState = rememberLazyListState()
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .mirageGlassScrollTracking(listState),
        state = listState,
        contentPadding = PaddingValues(start = 20.dp, end = 20.dp, top = 4.dp, bottom = bottomInset + 28.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (!hasAnySets) {
            item(key = "empty") {
                EmptyState(Icons.Rounded.Group, "No friends yet. Add users to see their sets.")
            }
        } else {
            item(key = "day_picker") {
                // When the only day is a no-day bucket there is nothing to pick, so a plain
                // heading takes the picker's place.
                val singleNoDay = days.size == 1 && days.first().isNoDay
                if (singleNoDay) {
                    Text(days.first().label, color = MirageColors.textPrimary, style = MirageType.heading)
                } else {
                    // The picker is given the resolved day's id rather than selectedDayId, so the
                    // highlighted pill always matches the rows listed below it.
                    GlassDayPicker(
                        days.map { DayPill(it.id, it.pillLabel) },
                        selectedDay?.id.orEmpty(),
                        { selectedDayId = it },
                    )
                }
            }
            if (selectedDay == null) {
                item(key = "empty") {
                    EmptyState(Icons.Rounded.Group, "No friends yet. Add users to see their sets.")
                }
            } else if (selectedDay.entries.isEmpty()) {
                item(key = "empty_day") {
                    EmptyState(Icons.Rounded.Group, "Nothing saved by friends for ${selectedDay.label}", null)
                }
            } else {
                // Rows are keyed by set id, which must be unique within a day, because LazyColumn
                // rejects duplicate keys. A set with no entry in saversBySetId gets an empty list
                // of faces.
                items(selectedDay.entries, key = { "set_${it.set.id}" }) { entry ->
                    FriendSetRow(entry.set, ctx, ctx.saversBySetId[entry.set.id].orEmpty())
                }
            }
        }
    }
}

/** A set your friends saved, drawn as a shared [LineupSetRow]: the who-saved faces in the meta slot
 *  and the viewer's own [SaveHeart] in the actions slot. */
@Composable
private fun FriendSetRow(
    set: FestivalSet,
    context: ScheduleContext,
    savers: List<Friend>,
) {
    val index = context.index
    // The artist lookup is remembered per set and index, so recompositions caused by the clock do
    // not repeat it.
    val artists = remember(set.id, index) { index.artists(set) }
    val artist = artists.firstOrNull()
    // Playing-now can be true only while the pack phase is Live.
    val isNow = LineupByTime.isPlayingNow(index, set.id, context.phase == PackStore.Phase.Live, context.now)
    // isPast is forced false while a set is playing, so a running set is never shown as past.
    LineupSetRow(
        set = set,
        index = index,
        artists = artists,
        stageLabel = index.stageName(set),
        isPast = !isNow && index.isPast(set.id, context.now),
        isWatched = set.id in context.watchedBySetId,
        onClick = { context.push(ScheduleRoute.forSet(set, index)) },
        isNow = isNow,
        // The lead artist's portrait thumbnail, when the set has an artist.
        thumbnail = artist?.let {
            { ArtistThumbnail(it.name, it.imageUrl, context.pack.theme.accent, context.assetFile) }
        },
        // The who-saved faces fill the meta slot.
        faces = { FriendFaces(savers, set.title, 26.dp) },
        // The viewer's own save for this set.
        trailingAction = { SaveHeart(festivalId = context.pack.id, setId = set.id, modifier = Modifier.size(38.dp)) },
    )
}
