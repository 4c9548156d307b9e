/*
 * Maps a list index to the key of that index's summary, for lazy-list item keys.
 */
package com.prirator.mirage.ui.festivals

import com.prirator.mirage.core.model.FestivalSummary

internal class ItemKeyLookup(
    private val key: (FestivalSummary) -> Any,
    private val items: List<FestivalSummary>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(items[index])
}
