/*
 * Maps a list index to the content type of that index's summary; null is allowed.
 */
package com.prirator.mirage.ui.festivals

import com.prirator.mirage.core.model.FestivalSummary

internal class ItemTypeLookup(
    private val contentType: (FestivalSummary) -> Any?,
    private val items: List<FestivalSummary>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
