/*
 * Renders the lazy list entry at one index. It looks up the summary, reads dates from the pack
 * store and the current values of three State holders, and builds a subtitle and flags. It then
 * passes these, with three remembered click handlers, to FestivalRow. Remembered slots are read in
 * a fixed order (visit, save, retry), and each start marker is closed before the next one opens.
 */
package com.prirator.mirage.ui.festivals

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.prirator.mirage.core.logic.FestivalTimeLabels
import com.prirator.mirage.core.model.FestivalSummary
import com.prirator.mirage.data.PackPair
import com.prirator.mirage.data.PackStore

import java.time.ZoneId

import kotlinx.coroutines.CoroutineScope

// Lazy list item content: one FestivalRow per festival, with its click handlers remembered per row.
class FestivalItemContent(
    private val items: List<FestivalSummary>,
    private val packs: PackStore,
    private val shownId: String?,
    private val onSelect: (String) -> Unit,
    private val scope: CoroutineScope,
    pairsDelegate: State<Map<String, PackPair>>,
    downloadingDelegate: State<Set<String>>,
    packFailedDelegate: State<Set<String>>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    /**
     * These are kept as properties and read through .value only when invoked, so each run sees the
     * latest map and sets rather than values captured at construction.
     */
    private val pairsDelegate = pairsDelegate
    private val downloadingDelegate = downloadingDelegate
    private val packFailedDelegate = packFailedDelegate
    override fun invoke(itemScope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "CN(it)179@8971L22:LazyDsl.kt#428nma")
        var changed = changed
        // When the low two bits say nothing about itemScope, the composer is asked: 0x4 marks it
        // as changed and 0x2 as unchanged.
        if ((changed and 0x6) == 0) {
            changed = changed or if (composer.changed(itemScope)) 0x4 else 0x2
        }
        // The same is done for index in bits 0x30, where 0x20 means changed and 0x10 means
        // unchanged.
        if ((changed and 0x30) == 0) {
            changed = changed or if (composer.changed(index)) 0x20 else 0x10
        }
        // The body is skipped only when the masked bits equal 0x92. Starting from 0 with both
        // arguments unchanged gives 0x12, and 0x12 and 0x93 is 0x12, so the body still runs.
        if (composer.shouldExecute((changed and 0x93) != 0x92, changed and 1)) {
            if (isTraceInProgress()) traceEventStart(
                802480018,
                changed,
                -1,
                "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:179)"
            )
            // Throws IndexOutOfBoundsException when index falls outside items.
            val f = items.get(index)
            // This group must be closed by endReplaceGroup below before the trace ends.
            composer.startReplaceGroup(1342555745)
            sourceInformation(composer, "CN(f)*379@16822L18,380@16882L2,381@16928L20,366@16135L836:FestivalsList.kt#lsm8is")
            val start = packs.startOf(f)
            val end = packs.endOf(f)
            val pair = pairsDelegate.value.get(f.id)
            // The pack's time zone wins over the summary's when the pack is loaded.
            val zone = ZoneId.of(pair?.pack?.timeZone ?: f.timeZone)
            val subtitle = FestivalTimeLabels.dates(start, end, zone) + " · You were there"
            // f.id is passed to onSelect as a String, so a null shownId leaves every row unshown.
            val isShown = f.id == shownId
            val isDownloading = downloadingDelegate.value.contains(f.id)
            val showDownloadError = packFailedDelegate.value.contains(f.id)

            sourceInformationMarkerStart(composer, 320429598, "CC(remember):FestivalsList.kt#9igjgp")
            // A new SelectFestivalItem is stored on first composition or when onSelect or the
            // summary instance changes. Otherwise the remembered handler is reused, so FestivalRow
            // gets the same object across recompositions.
            val visitInvalid = composer.changed(onSelect) or composer.changedInstance(f)
            var visit = composer.rememberedValue()
            if (visitInvalid || visit === Composer.Empty) {
                visit = SelectFestivalItem(
                    onSelect = onSelect,
                    f = f
                )
                composer.updateRememberedValue(visit)
            }
            @Suppress("UNCHECKED_CAST")
            val onVisit = visit as () -> Unit
            sourceInformationMarkerEnd(composer)

            sourceInformationMarkerStart(composer, 320431502, "CC(remember):FestivalsList.kt#9igjgp")
            var save = composer.rememberedValue()
            // This slot has no keys, so EmptyItemClick is stored once and reused, and save on this
            // row does nothing.
            if (save === Composer.Empty) {
                save = EmptyItemClick
                composer.updateRememberedValue(save)
            }
            @Suppress("UNCHECKED_CAST")
            val onSave = save as () -> Unit
            sourceInformationMarkerEnd(composer)

            sourceInformationMarkerStart(composer, 320432992, "CC(remember):FestivalsList.kt#9igjgp")
            // A change to the scope, pack store or summary instance replaces the handler, so a
            // retry never uses an outdated scope or store.
            val retryInvalid = composer.changedInstance(scope) or composer.changedInstance(packs) or
                composer.changedInstance(f)
            var retry = composer.rememberedValue()
            if (retryInvalid || retry === Composer.Empty) {
                retry = RetryDownloadItem(
                    f = f,
                    scope = scope,
                    packs = packs
                )
                composer.updateRememberedValue(retry)
            }
            @Suppress("UNCHECKED_CAST")
            val onRetryDownload = retry as () -> Unit
            sourceInformationMarkerEnd(composer)

            // isGoing receives isShown, and the other flags are fixed to empty or false, so rows
            // differ only in the shown state, download progress and download error.
            FestivalRow(
                name = f.name,
                dateRange = subtitle,
                isGoing = isShown,
                peopleGoing = emptyList(),
                genres = null,
                subGroups = emptyList(),
                isCompleted = false,
                isCurrent = false,
                isInMusicMap = false,
                justAdded = false,
                isDownloading = isDownloading,
                showDownloadError = showDownloadError,
                onVisit = onVisit,
                onSave = onSave,
                onRetryDownload = onRetryDownload,
                composer,
                920349696,
                3072
            )
            composer.endReplaceGroup()
            // The trace is closed only when one is running, matching the start above.
            if (isTraceInProgress()) traceEventEnd()
        } else composer.skipToGroupEnd()
    }
}
