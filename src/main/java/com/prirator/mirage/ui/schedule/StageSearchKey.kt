/*
 * Maps a list index to the key of the stage hit at that position in items.
 */
package com.prirator.mirage.ui.schedule

import com.prirator.mirage.core.logic.StageSearchHit

class StageSearchKey(
    private val key: (StageSearchHit) -> Any,
    private val items: List<StageSearchHit>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
