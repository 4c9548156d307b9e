/*
 * Builds the content of one festival row in a lazy list from the festival at index i. It picks the
 * festival's time zone, looks up which friends are going and passes labels and state flags to
 * FestivalRow. The savingIds and saveFailedIds sets are shared by every row and updated from
 * coroutines on scope. A going toggle marks the row as saving, calls setGoing and then records
 * whether that call failed. A pack refresh runs ensureVoidedData and then
 * refreshPacksForCurrentScreen.
 */
package com.prirator.mirage.ui.festivals

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.prirator.mirage.core.logic.FestivalTimeLabels
import com.prirator.mirage.core.model.FestivalSummary
import com.prirator.mirage.core.model.GoingLine
import com.prirator.mirage.data.Friend
import com.prirator.mirage.data.PackPair
import com.prirator.mirage.data.PackStore
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Item content for one festival row in the festivals list.
class FestivalItemContent(
    private val items: List<FestivalSummary>,
    private val packs: PackStore,
    private val goingIds: Set<String>,
    private val now: Instant,
    private val shownId: String?,
    private val friendsById: LinkedHashMap<String, Friend>,
    private val onSelect: (FestivalSummary) -> Unit,
    private val scope: CoroutineScope,
    private val pairs: State<Map<String, PackPair>>,
    private val friendsGoing: State<Map<String, List<String>>>,
    private val me: State<Friend?>,
    private val savingIds: MutableState<Set<String>>,
    private val saveFailedIds: MutableState<Set<String>>,
    private val downloading: State<Set<String>>,
    private val packFailed: State<Set<String>>,
) {
    @Composable
    operator fun invoke(scope2: LazyItemScope, i: Int) {
        // i must be a valid index into items, or the lookup throws.
        val f = items[i]
        val start = packs.startOf(f);
        val end = packs.endOf(f);
        // The zone id of the loaded pack is used when a pack pair exists, otherwise the summary's
        // own zone; ZoneId.of throws on an unknown id.
        val fallbackTz = pairs.value[f.id]?.pack?.timeZone ?: f.timeZone
        val tz = ZoneId.of(fallbackTz)
        val going = goingIds.contains(f.id)
        val goingIds2 = friendsGoing.value[f.id].orEmpty()
        // Ids missing from friendsById are dropped here, so goingFriends can be shorter than
        // goingIds2, while festivalGoingPeople still gets every id.
        val goingFriends = goingIds2.mapNotNull { friendsById[it] }
        FestivalRow(
            name = f.name,
            // Date range + relative start on one line.
            whenLabel = FestivalTimeLabels.dates(start, end, tz) + " · " + FestivalTimeLabels.startChip(start, tz, now),
            shown = f.id == shownId,
            goingFriends = goingFriends,
            goingLine = GoingLine.names(goingFriends.map { it.name }, going),
            goingPeople = festivalGoingPeople(goingIds2, friendsById, going, me.value),
            true,
            going = going,
            saving = f.id in savingIds.value,
            saveFailed = f.id in saveFailedIds.value,
            downloading = f.id in downloading.value,
            packFailed = f.id in packFailed.value,
            onSelect = { onSelect(f) },
            onToggleGoing = {
                scope.launch {
                    // The id is added to saving and its old failure is cleared before the call, so
                    // the row shows only the current attempt.
                    savingIds.value = savingIds.value + f.id
                    saveFailedIds.value = saveFailedIds.value - f.id
                    // The new value is the opposite of going as read at composition, and
                    // runCatching turns any thrown error into ok = false.
                    val ok = runCatching { packs.setGoing(f, !going) }.isSuccess
                    savingIds.value = savingIds.value - f.id
                    if (!ok) {
                        saveFailedIds.value = saveFailedIds.value + f.id
                    }
                }
            },
            onRefreshPack = {
                scope.launch {
                    // A failure here is swallowed, so the pack refresh still runs.
                    runCatching { packs.ensureVoidedData(f) }
                    packs.refreshPacksForCurrentScreen()
                }
            },
        )
    }
}
