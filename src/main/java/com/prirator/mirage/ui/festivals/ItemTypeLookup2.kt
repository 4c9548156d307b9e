/*
 * Turns an index into contentType(items[index]), letting a lazy list reuse compositions between
 * items of equal type.
 */
package com.prirator.mirage.ui.festivals

import com.prirator.mirage.core.model.FestivalSummary

internal class ItemTypeLookup2(
    private val contentType: (FestivalSummary) -> Any?,
    private val items: List<FestivalSummary>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
