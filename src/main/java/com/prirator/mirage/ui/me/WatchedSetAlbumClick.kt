/*
 * Click handler for one watched set: builds a subtitle from its stage and time range and stores it
 * with the set's title and matches as the selected album.
 */
package com.prirator.mirage.ui.me

import com.prirator.mirage.core.logic.MeLogic
import com.prirator.mirage.core.logic.WatchedSetItem
import com.prirator.mirage.core.model.Pack
import com.prirator.mirage.core.model.Schedule

/** Opens the album overlay for one watched set (files = that set's matches). */
internal class WatchedSetAlbumClick(
    private val row: WatchedSetItem,
    private val schedule: Schedule,
    private val pack: Pack,
    private val state: WatchedSetsState,
) : () -> Unit {
    override fun invoke() {
        // listOfNotNull drops null parts, such as a set with no stage, so no stray separator
        // appears.
        val parts = listOfNotNull(
            row.stage?.name,
            MeLogic.formattedTimeRange(row.watched.set, schedule, pack),
        )
        // Example: stage "Main" and range "21:00–22:30" give "Main · 21:00–22:30"; with no stage,
        // only the range.
        state.selectedAlbum = WatchedAlbumSelection(
            title = row.watched.set.title,
            subtitle = parts.joinToString(" · "),
            matches = row.matches,
        )
    }
}
