/*
 * Groups a title, subtitle and matched media into one value with data-class equality and copy.
 */
package com.prirator.mirage.ui.me

import com.prirator.mirage.core.logic.MatchedMedia

data class WatchedAlbumSelection(
    val title: String,
    val subtitle: String,
    val matches: List<MatchedMedia>,
)
