/*
 * Maps a list index to the key of the artist hit at that position in items.
 */
package com.prirator.mirage.ui.schedule

import com.prirator.mirage.core.logic.ArtistSearchHit

class ArtistSearchKey(
    private val key: (ArtistSearchHit) -> Any,
    private val items: List<ArtistSearchHit>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
