/*
 * Maps a list index to the content type of the set hit at that position in items.
 */
package com.prirator.mirage.ui.schedule

import com.prirator.mirage.core.logic.SetSearchHit

class SetSearchContentType(
    private val contentType: (SetSearchHit) -> Any?,
    private val items: List<SetSearchHit>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
