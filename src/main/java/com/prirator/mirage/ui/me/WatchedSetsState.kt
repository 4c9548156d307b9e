/*
 * Holds observable section state so composables reading mode or selectedAlbum recompose when click
 * handlers change them.
 */
package com.prirator.mirage.ui.me

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// UI state for the watched sets section: the grouping mode and the selected
// album (null when none is selected).
@Stable
class WatchedSetsState {
    /**
     * Starts grouped by day.
     */
    internal var mode by mutableStateOf(WatchedGroupingMode.ByDay)
    /**
     * Each album click replaces the previous selection.
     */
    internal var selectedAlbum by mutableStateOf<WatchedAlbumSelection?>(null)
}
