/*
 * Builds the content for each index of a lazy festival list and hands the result to FestivalRow.
 * It resolves the summary's start, end and time zone through PackStore and the pack pair, and
 * works out which friends are going. Changing data is held as State objects and read inside
 * invoke, so a row recomposes when pairs, friends going, me, downloads or failures change.
 */
package com.prirator.mirage.ui.festivals

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.prirator.mirage.core.logic.FestivalTimeLabels
import com.prirator.mirage.core.model.FestivalSummary
import com.prirator.mirage.core.model.GoingLine
import com.prirator.mirage.data.Friend
import com.prirator.mirage.data.PackPair
import com.prirator.mirage.data.PackStore
import kotlinx.coroutines.CoroutineScope
import java.time.ZoneId

internal class FestivalRowItem(
    private val items: List<FestivalSummary>,
    private val packs: PackStore,
    private val goingIds: Set<String>,
    private val shownId: String?,
    private val friendsById: LinkedHashMap<String, Friend>,
    private val onSelect: (FestivalSummary) -> Unit,
    private val coroutineScope: CoroutineScope,
    private val pairs: State<Map<String, PackPair>>,
    private val friendsGoing: State<Map<String, List<String>>>,
    private val me: State<Friend?>,
    private val downloading: State<Set<String>>,
    private val packFailed: State<Set<String>>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val summary = items[index]
        val start = packs.startOf(summary)
        val end = packs.endOf(summary)
        // The downloaded pack's time zone wins. With no pair for this id, or no pack in it, the
        // summary's own zone is used.
        val zone = ZoneId.of(pairs.value[summary.id]?.pack?.timeZone ?: summary.timeZone)
        val iAmGoing = summary.id in goingIds
        val friendIds = friendsGoing.value[summary.id] ?: emptyList()
        // Ids missing from friendsById are dropped: ids [a, b] with only a known give one friend,
        // while festivalGoingPeople still gets both raw ids.
        val goingFriends = friendIds.mapNotNull { friendsById[it] }

        FestivalRow(
            name = summary.name,
            dates = FestivalTimeLabels.dates(start, end, zone) + " \u00b7 Live",
            shown = summary.id == shownId,
            friends = goingFriends,
            goingLine = GoingLine.names(goingFriends.map(Friend::name), iAmGoing = iAmGoing),
            goingPeople = festivalGoingPeople(friendIds, friendsById, iAmGoing, me.value),
            false,
            isCurrentlyGoing = iAmGoing,
            false,
            false,
            isDownloading = summary.id in downloading.value,
            downloadFailed = summary.id in packFailed.value,
            onSelect = { onSelect(summary) },
            onDismiss = {},
            onOpenPack = openPackAction(summary, coroutineScope, packs),
        )
    }
}
