/*
 * Maps a list index to the content type of the stage hit at that position in items.
 */
package com.prirator.mirage.ui.schedule

import com.prirator.mirage.core.logic.StageSearchHit

class StageSearchContentType(
    private val contentType: (StageSearchHit) -> Any?,
    private val items: List<StageSearchHit>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
