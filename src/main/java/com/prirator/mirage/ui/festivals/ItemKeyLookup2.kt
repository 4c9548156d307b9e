/*
 * Turns an index into key(items[index]); keys must be unique across items, as lazy lists require.
 */
package com.prirator.mirage.ui.festivals

import com.prirator.mirage.core.model.FestivalSummary

internal class ItemKeyLookup2(
    private val key: (FestivalSummary) -> Any,
    private val items: List<FestivalSummary>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(items[index])
}
