/*
 * Maps a list index to the content type of the artist hit at that position in items.
 */
package com.prirator.mirage.ui.schedule

import com.prirator.mirage.core.logic.ArtistSearchHit

class ArtistSearchContentType(
    private val contentType: (ArtistSearchHit) -> Any?,
    private val items: List<ArtistSearchHit>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
