/*
 * Click handler that hands the row summary's id to onSelect on every call.
 */
package com.prirator.mirage.ui.festivals

import com.prirator.mirage.core.model.FestivalSummary

internal class SelectFestivalRow(
    private val onSelect: (String) -> Unit,
    private val row: FestivalSummary,
) : () -> Unit {
    override fun invoke() {
        onSelect(row.id)
    }
}
