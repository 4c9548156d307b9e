/*
 * Maps a list index to the key of the set hit at that position in items.
 */
package com.prirator.mirage.ui.schedule

import com.prirator.mirage.core.logic.SetSearchHit

class SetSearchKey(
    private val key: (SetSearchHit) -> Any,
    private val items: List<SetSearchHit>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
