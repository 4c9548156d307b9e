/*
 * Click handler that opens an artist's album by writing a selection into the shared section state.
 */
package com.prirator.mirage.ui.me

import com.prirator.mirage.core.logic.MeLogic
import com.prirator.mirage.core.logic.WatchedArtistSection

internal class WatchedArtistAlbumClick(
    private val state: WatchedSetsState,
    private val section: WatchedArtistSection,
) : () -> Unit {
    override fun invoke() {
        // selectedAlbum is backed by mutableStateOf, so its readers recompose; the subtitle
        // combines total seconds with the set count.
        state.selectedAlbum = WatchedAlbumSelection(
            title = section.artist.name,
            subtitle = MeLogic.artistAlbumSubtitle(section.totalSeconds, section.sets.size),
            matches = section.matches,
        )
    }
}
